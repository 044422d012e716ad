package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Upload rules for the guide forms; no member is read yet.
 */
@Serializable
class GuideUploadContracts
