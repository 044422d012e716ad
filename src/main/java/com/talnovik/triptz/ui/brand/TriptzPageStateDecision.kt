/*
 * Picks either content or one blocking page state by fixed priority: login, existing content,
 * initial loading, failure, filtered empty, then the caller's natural empty kind, which must be a
 * business empty kind.
 */
package com.talnovik.triptz.ui.brand

import com.talnovik.triptz.core.network.AppLoadFailure

sealed interface TriptzPageStateDecision {
    data class Content(val nonBlockingFailure: AppLoadFailure? = null) : TriptzPageStateDecision

    data class Blocking(val kind: TriptzStateKind) : TriptzPageStateDecision
}

fun resolveTriptzPageStateDecision(
    hasContent: Boolean,
    isInitialLoading: Boolean,
    failure: AppLoadFailure?,
    isFiltered: Boolean,
    naturalEmptyKind: TriptzStateKind,
    loginRequired: Boolean = false,
): TriptzPageStateDecision {
    // Passing a non-empty kind such as Loading or SearchEmpty throws IllegalArgumentException.
    require(naturalEmptyKind in NaturalEmptyKinds) { "自然空态必须使用业务空态类型" }

    return when {
        loginRequired || failure == AppLoadFailure.AuthenticationRequired ->
            TriptzPageStateDecision.Blocking(TriptzStateKind.LoginRequired)

        // Failures other than authentication do not hide loaded data: hasContent true with a
        // failure yields Content carrying that failure as non-blocking.
        hasContent -> TriptzPageStateDecision.Content(failure)

        isInitialLoading -> TriptzPageStateDecision.Blocking(TriptzStateKind.Loading)

        failure != null -> TriptzPageStateDecision.Blocking(
            TriptzStatePresentationResolver.resolve(failure).kind,
        )

        isFiltered -> TriptzPageStateDecision.Blocking(TriptzStateKind.SearchEmpty)

        else -> TriptzPageStateDecision.Blocking(naturalEmptyKind)
    }
}

private val NaturalEmptyKinds = setOf(
    TriptzStateKind.TripEmpty,
    TriptzStateKind.ContentEmpty,
    TriptzStateKind.GuideEmpty,
    TriptzStateKind.FavoritesEmpty,
    TriptzStateKind.RouteEmpty,
    TriptzStateKind.OrderEmpty,
    TriptzStateKind.BookingEmpty,
    TriptzStateKind.MessageEmpty,
    TriptzStateKind.NotificationEmpty,
)
