/*
 * Serializable body for SMS login, carrying the code, accepted consent revision ids and client
 * build details.
 */
package com.talnovik.triptz.feature.auth

import kotlinx.serialization.Serializable

@Serializable
data class AppSmsLoginRequest(
    val phoneNumber: String,
    val code: String,
    val consentRevisionIds: List<String>,
    val sourcePlatform: String,
    val appVersion: String,
    val versionCode: Int,
)
