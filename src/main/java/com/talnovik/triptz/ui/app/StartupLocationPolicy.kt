/*
 * Pure startup decisions: whether enough time has passed to locate again, and whether the location
 * permission counts as permanently denied.
 */
package com.talnovik.triptz.ui.app

internal const val StartupLocationDetectThrottleMillis: Long = 5 * 60_000L

internal fun shouldDetectStartupLocation(
    lastLocateAtMillis: Long?,
    nowMillis: Long,
): Boolean {
    // With no earlier locate, detection happens now. Otherwise, for example, a last locate at 0
    // and now at 300000 gives exactly five minutes, so it detects.
    val locateAt = lastLocateAtMillis ?: return true
    return nowMillis - locateAt >= StartupLocationDetectThrottleMillis
}

/**
 * 已明确拒绝、未授权且系统不再显示权限说明时，视为定位权限被永久拒绝。
 */
internal fun isLocationPermissionPermanentlyDenied(
    hasBeenExplicitlyDenied: Boolean,
    isPermissionGranted: Boolean,
    shouldShowRequestPermissionRationale: Boolean,
): Boolean = hasBeenExplicitlyDenied && !isPermissionGranted && !shouldShowRequestPermissionRationale
