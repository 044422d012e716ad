/*
 * Runs one remote update check and maps its result onto Compose state: a newer build that is not
 * the dismissed one becomes the pending update with its dialog reset to Idle, while a result
 * without an update clears cached downloads.
 */
package com.talnovik.triptz.ui.app

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talnovik.triptz.feature.update.AppUpdateCheckResult
import com.talnovik.triptz.feature.update.AppUpdateDialogActionState
import com.talnovik.triptz.feature.update.AppUpdateDownloader
import com.talnovik.triptz.feature.update.AppUpdateRepository

internal suspend fun checkForAppUpdate(
    repository: AppUpdateRepository?,
    context: Context,
    currentTimeProvider: () -> Long,
    lastAppUpdateCheckAtMillis: MutableState<Long?>,
    dismissedAppUpdateVersionCode: MutableState<Int?>,
    pendingAppUpdate: MutableState<AppUpdateCheckResult?>,
    appUpdateActionState: MutableState<AppUpdateDialogActionState>,
    appUpdateDownloader: AppUpdateDownloader?,
) {
    // Any failure, including a null repository hitting !!, gives null here, so no timestamp or
    // update is recorded.
    runCatching {
        repository!!.checkAndroidUpdate(
            13,
            "1.1.10",
            context.packageName,
        )
    }.getOrNull()?.let { result ->
        lastAppUpdateCheckAtMillis.value = currentTimeProvider()
        // Example: latestVersionCode 14 with 14 dismissed matches neither branch, so no dialog is
        // shown and cached packages are kept.
        if (result.hasUpdate && result.latestVersionCode != dismissedAppUpdateVersionCode.value) {
            pendingAppUpdate.value = result
            appUpdateActionState.value = AppUpdateDialogActionState.Idle
        } else if (!result.hasUpdate) {
            // Already up to date: drop any previously downloaded update packages.
            runCatching {
                appUpdateDownloader?.clearAllCache()
            }
        }
    }
}
