/*
 * Builds the status area of the guide center home: an error card when a non-blank message is
 * given, a synced card when loading has finished with no message, and a full-width retry button
 * that always appears. The button's click runs refreshCenter with the repository, guard, scope and
 * shared state holders. That call is wrapped in a remembered lambda, so the same action object
 * survives recompositions.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope

internal class GuideCenterScreensGuideCenterFlowClosure6(
    private val errorMessage: String?,
    private val guideRepository: GuideRepository,
    private val requestGuard: AppLoadRequestGuard,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val loadFailure: MutableState<AppLoadFailure?>,
    private val profileDetail: MutableState<GuideProfileDetail?>,
    private val centerPreview: MutableState<GuideCenterPreview?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A blank message counts as no error, so it falls through to the synced check below rather
        // than showing an empty red card.
        if (errorMessage != null && !errorMessage.isBlank()) {
            GuideSurfaceCard {
                Text(
                    text = errorMessage ?: "向导工作台加载失败",
                    color = TriptzColors.Like,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // While loading with no message, neither card is drawn; reading isLoading.value makes this
        // recompose when loading ends.
        if (!isLoading.value && (errorMessage == null || errorMessage.isBlank())) {
            GuideSurfaceCard {
                Text(
                    text = "工作台已同步",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Profile and preview states are captured but do not invalidate the remembered action.
        val refreshAction = remember(guideRepository, requestGuard, scope, isLoading, loadFailure) {
            {
                refreshCenter(
                    guideRepository = guideRepository,
                    requestGuard = requestGuard,
                    scope = scope,
                    isLoading = isLoading,
                    loadFailure = loadFailure,
                    profileDetail = profileDetail,
                    centerPreview = centerPreview,
                )
            }
        }
        // Shown in every state, including while loading, so each tap calls refreshAction.
        GuideSecondaryButton(
            text = "重新同步",
            testTag = "guide-center-home-retry",
            onClick = refreshAction,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
