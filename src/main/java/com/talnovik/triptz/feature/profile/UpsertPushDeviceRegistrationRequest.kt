/*
 * Request body that registers or updates one device for push notifications: a token, an alias and
 * its type, a numeric platform code, and optional device details.
 */
package com.talnovik.triptz.feature.profile

import kotlinx.serialization.Serializable

/**
 * Only the first four fields must be supplied; with default Json settings, fields left at their
 * defaults, including notificationsEnabled = true, are left out of the encoded JSON.
 */
@Serializable
data class UpsertPushDeviceRegistrationRequest(
    val platformType: Int,
    val deviceToken: String,
    val alias: String,
    val aliasType: String,
    val deviceId: String? = null,
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val manufacturer: String? = null,
    val notificationsEnabled: Boolean = true,
)
