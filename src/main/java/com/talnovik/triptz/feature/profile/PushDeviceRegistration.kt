/*
 * Holds one push device registration record as an immutable value that kotlinx.serialization can
 * encode and decode.
 */
package com.talnovik.triptz.feature.profile

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding and then become null, while every property
 * without a default must be present or decoding fails.
 */
@Serializable
data class PushDeviceRegistration(
    val id: String,
    val userId: String,
    val platformType: Int,
    val deviceTokenMasked: String,
    val alias: String,
    val aliasType: String,
    val deviceId: String? = null,
    val appVersion: String? = null,
    val deviceModel: String? = null,
    val manufacturer: String? = null,
    val notificationsEnabled: Boolean,
    val status: Int,
    val lastSeenAtUtc: String,
)
