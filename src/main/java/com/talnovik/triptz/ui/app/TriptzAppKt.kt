package com.talnovik.triptz.ui.app

import com.talnovik.triptz.core.auth.AuthSessionManager

// App-wide timing and tag constants, and the helper that runs an authenticated logout
// and reports whether it was committed.
private const val AppUpdateForegroundRecheckIntervalMillis = 6L * 60L * 60L * 1000L

private const val LOCATION_LOG_TAG = "TriptzAutoLocate"

private const val PUSH_LOG_TAG = "TriptzPushDevice"

private const val PUSH_DEVICE_SYNC_MAX_ATTEMPTS = 3

private const val PUSH_DEVICE_SYNC_RETRY_BASE_MILLIS = 1500L

internal const val ExitPromptVisibleMillis = 2000L

/**
 * Launch locating waits 1.5 seconds.
 */
private const val HomeLaunchLocateWaitMillis = 1_500L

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
