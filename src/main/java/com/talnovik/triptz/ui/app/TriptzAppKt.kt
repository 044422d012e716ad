package com.talnovik.triptz.ui.app

import android.os.Build
import android.util.Log
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.feature.profile.ProfileRepository
import com.talnovik.triptz.feature.profile.UpsertPushDeviceRegistrationRequest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// App-wide timing and tag constants, and the helper that runs an authenticated logout
// and reports whether it was committed.
internal const val AppUpdateForegroundRecheckIntervalMillis = 6L * 60L * 60L * 1000L

private const val LOCATION_LOG_TAG = "TriptzAutoLocate"

private const val PUSH_LOG_TAG = "TriptzPushDevice"

private const val PUSH_DEVICE_SYNC_MAX_ATTEMPTS = 3

private const val PUSH_DEVICE_SYNC_RETRY_BASE_MILLIS = 1500L

internal const val ExitPromptVisibleMillis = 2000L

/**
 * Launch locating waits 1.5 seconds.
 */
internal const val HomeLaunchLocateWaitMillis = 1_500L

private const val MessageCenterDefaultTab = "Conversations"

fun performAuthenticatedLogout(
    authSessionManager: AuthSessionManager,
    onCommitted: () -> Unit,
    onFailed: () -> Unit,
): Boolean =
    if (authSessionManager.logout()) {
        // Runs only when logout() returned true; the callback fires before the function returns,
        // so callers see the committed state and the true result together.
        onCommitted()
        true
    } else {
        // Failure path: onCommitted is never called, so the session is treated as still active.
        onFailed()
        false
    }

/** The platform code the push-device registration carries for Android. */
private const val PUSH_DEVICE_PLATFORM_ANDROID = 1

/** The wait before retry [attempt] (1-based) of the push-device sync: the base doubled per failure. */
internal fun pushDeviceSyncRetryDelayMillis(attempt: Int): Long =
    PUSH_DEVICE_SYNC_RETRY_BASE_MILLIS shl (attempt - 1).coerceAtLeast(0)

/**
 * Registers this device's push token with the backend under the signed-in user's alias, the same
 * alias the push SDK binds. A failed call is tried again after a growing wait, at most
 * [PUSH_DEVICE_SYNC_MAX_ATTEMPTS] times in all; returns whether the registration was stored.
 */
internal suspend fun syncPushDevice(
    profileRepository: ProfileRepository,
    userId: String,
    deviceToken: String,
    notificationsEnabled: Boolean,
): Boolean {
    val request = UpsertPushDeviceRegistrationRequest(
        platformType = PUSH_DEVICE_PLATFORM_ANDROID,
        deviceToken = deviceToken,
        alias = userId,
        aliasType = "userId",
        deviceModel = Build.MODEL,
        manufacturer = Build.MANUFACTURER,
        notificationsEnabled = notificationsEnabled,
    )
    for (attempt in 1..PUSH_DEVICE_SYNC_MAX_ATTEMPTS) {
        try {
            profileRepository.upsertMyPushDevice(request)
            return true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(PUSH_LOG_TAG, "推送设备注册失败（第${attempt}次）", error)
            if (attempt < PUSH_DEVICE_SYNC_MAX_ATTEMPTS) delay(pushDeviceSyncRetryDelayMillis(attempt))
        }
    }
    return false
}
