/*
 * Route body for the trip create/edit destination. Under a key on the current auth session, and
 * only when isLoggedIn was true at construction, it shows TripCreateEditScreen with the trip and
 * region repositories. Both the back action and a successful submit pop the navigation stack. The
 * back stack entry is unused, so no trip id is taken from the route.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.auth.AuthSessionState
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.trip.TripCreateEditScreen
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.feature.trip.TripSummary

/**
 * isLoggedIn is captured once, while sessionState is observed live on each composition.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x13(
    private val isLoggedIn: Boolean,
    private val tripRepository: TripRepository,
    private val regionRepository: RegionRepository,
    private val navController: NavHostController,
    private val sessionState: State<AuthSessionState>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        composableScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Reading the state value here subscribes this composition, so a session change recomposes
        // and is compared by the key below.
        val authSessionState = sessionState.value
        // Recreates the screen whenever the signed-in session changes.
        key(authSessionState.authGeneration, authSessionState.userIdentity) {
            // When logged out, nothing is shown for this destination.
            if (isLoggedIn) {
                val onBack: () -> Unit = remember(navController) {
                    { navController.popBackStack() }
                }
                // The saved TripSummary is discarded, so submitting only returns to the previous
                // destination, exactly like back. It is remembered per navController to keep a
                // stable instance.
                val onSaved: (TripSummary) -> Unit = remember(navController) {
                    { _: TripSummary ->
                        navController.popBackStack()
                    }
                }
                // Named arguments map the local onSaved to the screen's onSubmit parameter.
                TripCreateEditScreen(
                    tripRepository = tripRepository,
                    regionRepository = regionRepository,
                    onBack = onBack,
                    onSubmit = onSaved,
                )
            }
        }
    }
}
