package com.talnovik.triptz.feature.profile

import kotlinx.serialization.Serializable

/**
 * Result of an avatar or background upload; url defaults to null when absent.
 */
@Serializable
data class MyProfileAvatarUploadResult(
    val fileId: String,
    val url: String? = null,
)
