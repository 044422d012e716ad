/*
 * Turns a screen key, a forced-authentication flag and a debug switch into launch options that
 * pick an AndroidUiTestScreen. fromIntent reads the key and the flag from the Intent extras named
 * by the two constants below, and a null Intent counts as no key and no forcing.
 */
package com.talnovik.triptz.ui.app

import android.content.Intent

data class AndroidUiTestLaunchOptions(
    val screen: AndroidUiTestScreen,
    val authenticated: Boolean,
) {
    companion object {
        const val ExtraScreenKey = "com.talnovik.triptz.extra.UI_TEST_SCREEN"
        const val ExtraAuthenticated = "com.talnovik.triptz.extra.UI_TEST_AUTHENTICATED"

        fun fromIntent(intent: Intent?): AndroidUiTestLaunchOptions? {
            return from(
                screenKey = intent?.getStringExtra(ExtraScreenKey),
                forceAuthenticated = intent?.getBooleanExtra(ExtraAuthenticated, false) ?: false,
                debugEnabled = false,
            )
        }

        fun from(
            screenKey: String?,
            forceAuthenticated: Boolean,
            debugEnabled: Boolean,
        ): AndroidUiTestLaunchOptions? {
            // A debug switch that is off, or a key that is null, empty or only whitespace, yields
            // null before any screen lookup.
            if (!debugEnabled || screenKey.isNullOrBlank()) return null
            // The key must equal an entry's key exactly, so a different case or extra spaces find
            // no entry and give null.
            val screen = AndroidUiTestScreen.entries.firstOrNull { it.key == screenKey } ?: return null
            // A screen that requires authentication always launches authenticated. For example,
            // key "trips" gives true even when forceAuthenticated is false, while "home" gives
            // true only when forced.
            return AndroidUiTestLaunchOptions(
                screen = screen,
                authenticated = forceAuthenticated || screen.requiresAuthentication,
            )
        }
    }
}
