/*
 * Exposes tripSecondaryComponentsLambda1 through a singleton as one shared composable lambda.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable

object `ComposableSingletons$TripSecondaryComponentsKt` {
    internal val lambda_1: @Composable () -> Unit = tripSecondaryComponentsLambda1
}
