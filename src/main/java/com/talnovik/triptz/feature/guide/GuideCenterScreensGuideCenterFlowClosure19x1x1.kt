/*
 * Packages a center refresh as a plain no-argument function object. It holds the repository,
 * request guard, coroutine scope and the four shared state holders. Each invoke passes all of them
 * to refreshCenter, the same call the retry button's remembered action makes.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.runtime.MutableState
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadRequestGuard
import kotlinx.coroutines.CoroutineScope

internal class GuideCenterScreensGuideCenterFlowClosure19x1x1(
    private val guideRepository: GuideRepository,
    private val requestGuard: AppLoadRequestGuard,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val loadFailure: MutableState<AppLoadFailure?>,
    private val profileDetail: MutableState<GuideProfileDetail?>,
    private val centerPreview: MutableState<GuideCenterPreview?>,
) : () -> Unit {
    /**
     * Each call delegates directly, without checking isLoading first.
     */
    override fun invoke() {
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
