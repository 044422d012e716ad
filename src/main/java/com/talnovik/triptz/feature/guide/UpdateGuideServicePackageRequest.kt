package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Body of the service package update; no caller builds it yet, so it carries no field.
 */
@Serializable
class UpdateGuideServicePackageRequest
