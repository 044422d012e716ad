/*
 * Renders the scrollable body of the trip reference bottom sheet as a composable function object,
 * stacking a drag handle, a header card, an optional error banner and a panel that changes with
 * the sheet mode. The constructor holds every piece of state and every callback, and invoke()
 * passes them on to child closures. The header gets only display state and the dismiss callback,
 * while the mode panel gets the search keywords, source selections and all edit callbacks. Because
 * the fields are immutable, callers must build a new instance to show new values.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Scrollable content of the trip reference bottom sheet.
 */
internal class TripReferenceCenterScreenTripReferenceBottomSheetClosure3x1x1(
    private val errorMessage: String?,
    private val mode: TripReferenceSheetMode,
    private val isSaving: Boolean,
    private val onDismiss: () -> Unit,
    private val activeType: TripReferenceType,
    private val manageDraft: TripReferenceManageDraft?,
    private val cmsCandidates: List<TripReferenceCandidate>,
    private val routeCandidates: List<TripReferenceCandidate>,
    private val guideCandidates: List<TripReferenceCandidate>,
    private val cmsSelectedSource: TripReferenceSource,
    private val onCmsSourceChange: (TripReferenceSource) -> Unit,
    private val cmsSearchKeyword: String,
    private val onCmsSearchKeywordChange: (String) -> Unit,
    private val onSearch: () -> Unit,
    private val onCandidateSelected: (TripReferenceCandidate) -> Unit,
    private val routeSelectedSource: TripReferenceSource,
    private val onRouteSourceChange: (TripReferenceSource) -> Unit,
    private val routeSearchKeyword: String,
    private val onRouteSearchKeywordChange: (String) -> Unit,
    private val guideSearchKeyword: String,
    private val onGuideSearchKeywordChange: (String) -> Unit,
    private val onTypeSelected: (TripReferenceType) -> Unit,
    private val onSaveRemark: (String?) -> Unit,
    private val onDelete: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // verticalScroll comes before navigationBarsPadding and padding, so the insets and the
        // 18/14 dp padding sit inside the scrolled content and scroll with it, and children are
        // spaced 16 dp apart.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 14.dp)
                .testTag("trip-reference-sheet-content"),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // This is a decorative 42 by 4 dp handle bar: a 999 dp corner radius is far more than
            // half the 4 dp height, so the clip gives it fully rounded ends.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .size(width = 42.dp, height = 4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFFD7E6DD))
            )
            // The header card is 84% opaque white with no elevation, and its child closure
            // receives mode, active type, draft and candidate lists but none of the search or edit
            // callbacks.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(24.dp),
                color = Color.White.copy(alpha = 0.84f),
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                content = {
                    TripReferenceCenterScreenTripReferenceBottomSheetClosure3x1x1x1x1(
                        isSaving,
                        onDismiss,
                        mode,
                        activeType,
                        manageDraft,
                        cmsCandidates,
                        routeCandidates,
                        guideCandidates
                    )()
                }
            )
            // isNullOrBlank hides the banner for null, empty or whitespace-only text, so a message
            // of " " shows nothing.
            if (!errorMessage.isNullOrBlank()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFFFFF1F2),
                    content = { TripReferenceCenterScreenTripReferenceBottomSheetClosure3x1x1x1x2(errorMessage)() }
                )
            }
            // Keyed on mode, so a mode change fades the old panel out while the new one fades in.
            // The child receives the animation scope and the target mode, while all other
            // arguments are the current values shared by both panels during the fade.
            AnimatedContent(
                targetState = mode,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "trip-reference-sheet-mode",
                content = { TripReferenceCenterScreenTripReferenceBottomSheetClosure3x1x1x1x4(
                    activeType,
                    cmsCandidates,
                    cmsSelectedSource,
                    onCmsSourceChange,
                    cmsSearchKeyword,
                    onCmsSearchKeywordChange,
                    onSearch,
                    onCandidateSelected,
                    routeCandidates,
                    routeSelectedSource,
                    onRouteSourceChange,
                    routeSearchKeyword,
                    onRouteSearchKeywordChange,
                    guideCandidates,
                    guideSearchKeyword,
                    onGuideSearchKeywordChange,
                    manageDraft,
                    onTypeSelected,
                    isSaving,
                    onSaveRemark,
                    onDelete
                )(this, it) }
            )
        }
    }
}
