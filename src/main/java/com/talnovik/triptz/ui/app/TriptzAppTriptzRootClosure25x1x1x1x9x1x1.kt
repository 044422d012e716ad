/*
 * Wraps a call to requestNotificationAccess in a no-argument function object, so a click handler
 * can trigger it later with the captured flag, context, store, launcher and state.
 */
package com.talnovik.triptz.ui.app

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.talnovik.triptz.core.notification.NotificationPermissionRequestStore

/**
 * Holds references only, so any writes requestNotificationAccess makes to the two MutableStates
 * reach every reader of those holders.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x9x1x1(
    private val isUiTestShell: Boolean,
    private val context: Context,
    private val notificationPermissionRequestStore: NotificationPermissionRequestStore,
    private val postNotificationsPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val arePushNotificationsEnabled: MutableState<Boolean>,
    private val showNotificationPermissionSettingsGuide: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Each call forwards the same captured values unchanged.
        requestNotificationAccess(
            isUiTestShell,
            context,
            notificationPermissionRequestStore,
            postNotificationsPermissionLauncher,
            arePushNotificationsEnabled,
            showNotificationPermissionSettingsGuide,
        )
    }
}
