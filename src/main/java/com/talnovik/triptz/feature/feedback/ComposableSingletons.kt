/*
 * Keeps six composable lambdas as shared instances, all built when the object initializes by
 * wrapping a FeedbackScreenLambda block with composableLambdaInstance under a fixed integer key.
 * Callers invoke the fields with a Composer and an Int.
 */
package com.talnovik.triptz.feature.feedback

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object `ComposableSingletons$FeedbackScreenKt` {
    /**
     * Passing false creates the wrapper untracked, as every field here does.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            743990298,
            false,
            FeedbackScreenLambda1,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1151017785,
            false,
            FeedbackScreenLambda2,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            877577209,
            false,
            FeedbackScreenLambda3,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1284604696,
            false,
            FeedbackScreenLambda4,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -553095305,
            false,
            FeedbackScreenLambda5,
        ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            2139647437,
            false,
            FeedbackScreenLambda6,
        ) as Function2<Composer, Int, Unit>
}
