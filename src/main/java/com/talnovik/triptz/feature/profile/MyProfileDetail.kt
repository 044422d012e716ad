/*
 * Carries the current user's profile details as one serializable value type with no behavior of
 * its own.
 */
package com.talnovik.triptz.feature.profile

import kotlinx.serialization.Serializable

/**
 * Decoding fails if any of the four fields without defaults is absent; other absent fields take
 * their null or empty-list defaults.
 */
@Serializable
data class MyProfileDetail(
    val id: String,
    val userName: String,
    val displayName: String,
    val nickName: String,
    val realName: String? = null,
    val bio: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val avatar: String? = null,
    val avatarUrl: String? = null,
    val backgroundImage: String? = null,
    val backgroundImageUrl: String? = null,
    val roleCodes: List<String> = emptyList()
)
