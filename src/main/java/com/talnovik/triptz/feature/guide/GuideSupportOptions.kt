package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Options for the guide forms; no member is read yet.
 */
@Serializable
class GuideSupportOptions
