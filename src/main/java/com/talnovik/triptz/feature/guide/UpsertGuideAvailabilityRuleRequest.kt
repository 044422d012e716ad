package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Body of the calendar rule upsert; no caller builds it yet, so it carries no field.
 */
@Serializable
class UpsertGuideAvailabilityRuleRequest
