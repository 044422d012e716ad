/*
 * Serializable record of one blocked user, with profile fields, block reason, platform and time;
 * decoding needs every field except avatar and reasonCode.
 */
package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

@Serializable
data class BlockedUser(
    val userId: String,
    val userName: String,
    val nickName: String,
    val avatar: String? = null,
    val reasonCode: String? = null,
    val sourcePlatform: String,
    val blockedAtUtc: String,
)
