/*
 * Serializable result of an app update check, where only the two flags are required and every
 * other field defaults to null when absent from the input.
 */
package com.talnovik.triptz.feature.update

import kotlinx.serialization.Serializable

/**
 * The distributionType field is encoded and decoded with AppUpdateDistributionTypeSerializer
 * rather than its type's default serializer.
 */
@Serializable
data class AppUpdateCheckResult(
    val hasUpdate: Boolean,
    val forceUpdate: Boolean,
    val latestVersionName: String? = null,
    val latestVersionCode: Int? = null,
    val minSupportedVersionCode: Int? = null,
    val releaseNotes: String? = null,
    @Serializable(with = AppUpdateDistributionTypeSerializer::class)
    val distributionType: AppUpdateDistributionType? = null,
    val downloadUrl: String? = null,
    val marketUrl: String? = null,
    val sha256: String? = null,
    val signatureSha1: String? = null,
    val fileSize: Long? = null,
) {
    /**
     * The companion is empty, but it lets extension functions be declared on
     * AppUpdateCheckResult.Companion.
     */
    companion object
}
