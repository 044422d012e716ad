/*
 * Route body for the content-creation destination. It reads the current auth session on each
 * composition and wraps the screen in a key on that session. It shows ContentCreateScreen only
 * when isLoggedIn was true when the object was built, and its back action pops the navigation
 * stack. The back stack entry is never read, so this screen gets no route arguments.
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
import com.talnovik.triptz.feature.content.ContentCreateScreen
import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.region.RegionRepository

/**
 * isLoggedIn is a fixed val, so a login change only takes effect when a new instance is built,
 * while sessionState is read again on every composition.
 */
internal class TriptzAppTriptzRootClosure25x1x1x1x10(
    private val isLoggedIn: Boolean,
    private val contentRepository: ContentRepository,
    private val regionRepository: RegionRepository,
    private val navController: NavHostController,
    private val sessionState: State<AuthSessionState>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        composableScope: AnimatedContentScope,
        it: NavBackStackEntry,
    ) {
        // Reading State.value inside a composable subscribes this composition, so a new session
        // value triggers recomposition and the key check below.
        val authSessionState = sessionState.value
        // Recreates the screen whenever the signed-in session changes.
        key(authSessionState.authGeneration, authSessionState.userIdentity) {
            // When logged out, nothing is emitted and the destination stays blank.
            if (isLoggedIn) {
                // remember keyed on navController gives ContentCreateScreen the same onBack
                // instance across recompositions, and a new controller produces a new lambda.
                val onBack: () -> Unit = remember(navController) {
                    { navController.popBackStack() }
                }
                ContentCreateScreen(
                    contentRepository,
                    regionRepository,
                    onBack = onBack,
                )
            }
        }
    }
}
