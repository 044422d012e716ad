/*
 * Turns a page state kind, optionally narrowed by a variant, into a presentation using text from
 * TriptzStateCopyCatalog. A load failure is first mapped to its matching state kind and then takes
 * the same path. The progress flag is set only for the Loading and PaymentProcessing kinds.
 */
package com.talnovik.triptz.ui.brand

import com.talnovik.triptz.core.network.AppLoadFailure

object TriptzStatePresentationResolver {
    fun resolve(
        kind: TriptzStateKind,
        variant: String? = null,
    ): TriptzStatePresentation {
        // If the catalog returns blank text, the presentation's constructor throws.
        val copy = TriptzStateCopyCatalog.resolve(kind, variant)
        return presentation(
            kind = kind,
            title = copy.title,
            description = copy.description,
            isIndeterminateProgress = kind == TriptzStateKind.Loading || kind == TriptzStateKind.PaymentProcessing,
        )
    }

    fun resolve(failure: AppLoadFailure): TriptzStatePresentation {
        // This when has no else branch, so every failure case must be mapped here for the code to
        // compile.
        return resolve(
            when (failure) {
                AppLoadFailure.AuthenticationRequired -> TriptzStateKind.LoginRequired
                AppLoadFailure.Offline -> TriptzStateKind.NetworkOffline
                AppLoadFailure.Maintenance -> TriptzStateKind.Maintenance
                AppLoadFailure.LoadFailed -> TriptzStateKind.LoadFailed
            }
        )
    }

    private fun presentation(
        kind: TriptzStateKind,
        title: String,
        description: String,
        isIndeterminateProgress: Boolean = false,
    ): TriptzStatePresentation = TriptzStatePresentation(
        kind = kind,
        title = title,
        description = description,
        isIndeterminateProgress = isIndeterminateProgress,
    )
}
