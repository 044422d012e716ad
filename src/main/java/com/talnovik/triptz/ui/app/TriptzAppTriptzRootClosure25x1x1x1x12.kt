/*
 * Route body for the route editor destination. It decodes the "routeId" argument, builds a
 * placeholder RoutePreview from it, and then, under a key on the auth session and only when logged
 * in, shows RouteEditorScreen. A UI-test screen can supply the editor's initial destination. Home
 * changes invalidate the home repository's open-route caches, and back pops the navigation stack.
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
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.RouteEditorInitialDestination
import com.talnovik.triptz.feature.route.RouteEditorScreen
import com.talnovik.triptz.feature.route.RoutePreview
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.ui.navigation.AppRoutes

internal class TriptzAppTriptzRootClosure25x1x1x1x12(
    private val isLoggedIn: Boolean,
    private val routeRepository: RouteRepository,
    private val regionRepository: RegionRepository,
    private val uiTestScreen: AndroidUiTestScreen?,
    private val homeRepository: HomeRepository?,
    private val navController: NavHostController,
    private val sessionState: State<AuthSessionState>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        composableScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A null from decodeRouteId returns before anything is emitted, so the destination
        // composes empty; a missing arguments bundle passes null into the decoder.
        val routeId: String = AppRoutes.decodeRouteId(backStackEntry.arguments?.getString("routeId")) ?: return
        // The placeholder is built on every composition, outside the key and the login check, and
        // is derived only from routeId.
        val placeholderRoute: RoutePreview = routeId.routeEditorPlaceholder()
        val authSessionState = sessionState.value
        // Recreates the editor whenever the signed-in session changes.
        key(authSessionState.authGeneration, authSessionState.userIdentity) {
            if (isLoggedIn) {
                // Only a non-null uiTestScreen yields an initial destination, so in normal use the
                // editor receives null.
                val initialDestination: RouteEditorInitialDestination? =
                    if (uiTestScreen != null) uiTestScreen.toRouteEditorInitialDestination() else null
                // The changed id passed to this callback is ignored, and each call only clears
                // open travel route caches. When homeRepository is null, the safe call makes it a
                // no-op. It is remembered per homeRepository instance.
                val onHomeChanged: (String) -> Unit = remember(homeRepository) {
                    { _: String ->
                        homeRepository?.invalidateOpenTravelRouteCaches()
                    }
                }
                // Remembered per navController so that RouteEditorScreen sees a stable back
                // callback across recompositions.
                val onBack: () -> Unit = remember(navController) {
                    { navController.popBackStack() }
                }
                // Arguments are positional, so this order must match RouteEditorScreen's
                // parameters; routeRepository and regionRepository are adjacent and would be easy
                // to swap by mistake.
                RouteEditorScreen(
                    placeholderRoute,
                    routeRepository,
                    regionRepository,
                    routeId,
                    initialDestination,
                    onHomeChanged,
                    onBack,
                )
            }
        }
    }
}
