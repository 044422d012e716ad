/*
 * Decides how the update dialog's action state may change. An install can start only when no
 * download or install is running, and starting one yields a Downloading state at zero bytes. A
 * return to the foreground while still Installing turns into a Failed state.
 */
package com.talnovik.triptz.feature.update

internal object AppUpdateActionStatePolicy {
    private const val InstallIncompleteMessage = "安装未完成，请重试"

    fun canStartPackageInstall(currentState: AppUpdateDialogActionState): Boolean {
        return currentState !is AppUpdateDialogActionState.Downloading &&
            currentState !is AppUpdateDialogActionState.Installing
    }

    fun beginPackageInstall(
        currentState: AppUpdateDialogActionState,
        fileSize: Long?,
    ): AppUpdateDialogActionState? {
        // Returns null rather than a state, so callers can tell a refused start (already
        // Downloading or Installing) from a new one.
        if (!canStartPackageInstall(currentState)) {
            return null
        }
        return AppUpdateDialogActionState.Downloading(
            progress = AppUpdateDownloadProgress(
                loadedBytes = 0L,
                totalBytes = fileSize,
            ),
        )
    }

    // Still "installing" when the app comes back to the foreground means the installer did not finish.
    fun recoverInstallingAfterForeground(
        currentState: AppUpdateDialogActionState,
    ): AppUpdateDialogActionState {
        return if (currentState is AppUpdateDialogActionState.Installing) {
            AppUpdateDialogActionState.Failed(InstallIncompleteMessage)
        } else {
            currentState
        }
    }
}
