/*
 * Asks the repository for a new route draft and, on success, closes the publish overlay, clears
 * any error and opens the editor for the returned id. On failure it leaves the overlay as it is
 * and stores a user-facing message, falling back to the fixed draft-failure text.
 */
package com.talnovik.triptz.ui.app

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.ui.navigation.AppRoutes
import kotlinx.coroutines.CoroutineScope

// Creates a route draft and opens it in the editor, or reports the failure.
internal class TriptzAppTriptzRootClosure25x1x7x1x1(
    private val repository: RouteRepository,
    private val navController: NavHostController,
    private val showPublishOverlay: MutableState<Boolean>,
    private val publishErrorMessage: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from draft creation lands in onFailure instead of propagating out of this
        // suspend call.
        runCatching {
            repository.createMyTravelRouteDraft()
        }.onSuccess { routeId ->
            triptzRootSetShowPublishOverlay(showPublishOverlay, false)
            triptzRootSetPublishErrorMessage(publishErrorMessage, null)
            navController.navigate(AppRoutes.routeEditor(routeId))
        }.onFailure { throwable ->
            triptzRootSetPublishErrorMessage(publishErrorMessage, throwable.toUserMessage("创建路线草稿失败"))
        }
    }
}
