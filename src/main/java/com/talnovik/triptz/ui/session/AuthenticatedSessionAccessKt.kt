/*
 * Provides session access to composables; without a provider the owner is null and no owner counts
 * as current.
 */
@file:JvmName("AuthenticatedSessionAccessKt")

package com.talnovik.triptz.ui.session

import androidx.compose.runtime.staticCompositionLocalOf

val LocalAuthenticatedSessionAccess = staticCompositionLocalOf {
    AuthenticatedSessionAccess(owner = null, isCurrent = { false })
}
