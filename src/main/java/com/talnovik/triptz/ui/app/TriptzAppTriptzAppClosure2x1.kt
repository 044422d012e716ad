/*
 * Exposes hasLocationPermission as a stateless (Context) -> Boolean function object that callers
 * can pass around.
 */
package com.talnovik.triptz.ui.app

import android.content.Context

import com.talnovik.triptz.core.location.hasLocationPermission

internal object TriptzAppTriptzAppClosure2x1 : (Context) -> Boolean {
    override fun invoke(context: Context): Boolean = hasLocationPermission(context)
}
