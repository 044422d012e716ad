/*
 * Exposes defaultShouldShowLocationPermissionRationale as a stateless (Context) -> Boolean
 * function object.
 */
package com.talnovik.triptz.ui.app

import android.content.Context

internal object TriptzAppTriptzAppClosure3x1 : (Context) -> Boolean {
    override fun invoke(context: Context): Boolean = defaultShouldShowLocationPermissionRationale(context)
}
