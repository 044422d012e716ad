package com.talnovik.triptz.feature.profile

import kotlinx.serialization.Serializable

/**
 * The editable part of MyProfileDetail; avatar and backgroundImage carry the stored file values,
 * not their display URLs.
 */
@Serializable
data class UpdateMyProfileRequest(
    val nickName: String,
    val realName: String? = null,
    val bio: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val avatar: String? = null,
    val backgroundImage: String? = null,
)
