/*
 * The closed set of update dialog action states; Downloading carries byte progress and Failed
 * carries a message.
 */
package com.talnovik.triptz.feature.update

sealed interface AppUpdateDialogActionState {
    object Idle : AppUpdateDialogActionState

    data class Downloading(
        val progress: AppUpdateDownloadProgress,
    ) : AppUpdateDialogActionState

    object Installing : AppUpdateDialogActionState

    data class Failed(
        val message: String,
    ) : AppUpdateDialogActionState
}
