/*
 * Renders the public invite screen's floating join button as a composable lambda object. It
 * captures the screen's mutable states and coroutine scope, reads isJoiningDelegate to show a
 * disabled, loading button labelled "提交中", and on click hands everything to joinTrip, which also
 * receives the join-result, joining, error and share states.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TripPublicInviteScreenTripPublicInviteScreenClosure2(
    private val joinActionTitle: String,
    private val joinActionDisabled: Boolean,
    private val tripRepository: TripRepository?,
    private val joinResultDelegate: MutableState<TravelTripJoinResult?>,
    private val trip: TripSummary,
    private val shareForDisplay: OpenTravelTripShare?,
    private val scope: CoroutineScope,
    private val shareDelegate: MutableState<OpenTravelTripShare?>,
    private val isJoiningDelegate: MutableState<Boolean>,
    private val errorMessageDelegate: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TripFloatingCTA(
            text = if (isJoiningDelegate.value) "提交中" else joinActionTitle,
            testTag = "trip-public-invite-submit",
            enabled = !isJoiningDelegate.value,
            loading = isJoiningDelegate.value,
            onClick = {
                joinTrip(
                    joinActionDisabled,
                    tripRepository,
                    scope,
                    trip,
                    shareForDisplay,
                    joinResultDelegate,
                    isJoiningDelegate,
                    errorMessageDelegate,
                    shareDelegate,
                )
            },
        )
    }
}
