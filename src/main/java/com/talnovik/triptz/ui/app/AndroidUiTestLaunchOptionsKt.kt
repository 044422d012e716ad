/*
 * Builds fixed debug routes for the route editor and payment recovery screens through AppRoutes.
 */
package com.talnovik.triptz.ui.app

import com.talnovik.triptz.ui.navigation.AppRoutes

internal fun debugRouteEditorRoute(): String = AppRoutes.routeEditor("debug-preview-route")

internal fun debugPaymentRecoveryRoute(): String = AppRoutes.paymentRecovery("debug-payment-order")
