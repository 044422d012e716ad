package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.talnovik.triptz.feature.guide.GuideBuyerBookingPreview
import com.talnovik.triptz.feature.route.RoutePreview
import kotlinx.coroutines.CoroutineScope

/**
 * Scaffold body of the reference center: the overview of linked content, routes and guides.
 */
internal class TripReferenceCenterScreenTripReferenceCenterScreenClosure10(
    private val cmsLinkedForDisplay: List<TripReferenceCandidate>,
    private val routeLinkedForDisplay: List<TripReferenceCandidate>,
    private val guideLinkedForDisplay: List<TripReferenceCandidate>,
    private val tripRepository: TripRepository,
    private val trip: TripSummary,
    private val cmsReferences: MutableState<List<TripReferenceCandidate>>,
    private val routeReferences: MutableState<List<TripReferenceCandidate>>,
    private val guideReferences: MutableState<List<TripReferenceCandidate>>,
    private val scope: CoroutineScope,
    private val onOpenContentReference: (String) -> Unit,
    private val onOpenRouteReference: (RoutePreview) -> Unit,
    private val onOpenGuideReference: (GuideBuyerBookingPreview) -> Unit,
    private val sheetMode: MutableState<TripReferenceSheetMode?>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val manageDraft: MutableState<TripReferenceManageDraft?>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scaffoldScope: ColumnScope) {
        // Reading the state values here subscribes this scope, so a loading or error change
        // recomposes the overview.
        val isLoadingValue = isLoading.value
        val errorMessageValue = errorMessage.value
        // The retry callback captures the repository, trip, the three reference states and the
        // coroutine scope; if any of them differs, it is rebuilt. showError is true because a
        // retry comes from the user, who should see the failure message.
        val reload = remember(tripRepository, trip, cmsReferences, routeReferences, guideReferences, scope) {
            {
                refreshReferences(
                    tripRepository = tripRepository,
                    trip = trip,
                    scope = scope,
                    cmsReferences = cmsReferences,
                    routeReferences = routeReferences,
                    guideReferences = guideReferences,
                    isLoading = isLoading,
                    errorMessage = errorMessage,
                    showError = true
                )
            }
        }
        val onOpen = remember(onOpenContentReference) {
            { candidate: TripReferenceCandidate -> onOpenContentReference(candidate.sourceId) }
        }
        // A route reference holds only a few fields, so the preview is filled from the candidate:
        // the meta line becomes the subtitle, the detail the description, and every field without
        // a source is left empty.
        val onOpen2 = remember(onOpenRouteReference) {
            { candidate: TripReferenceCandidate ->
                onOpenRouteReference(
                    RoutePreview(
                        id = candidate.sourceId,
                        title = candidate.title,
                        subtitle = candidate.meta,
                        regionName = "",
                        description = candidate.detail,
                        daysText = "",
                        locationText = "",
                        distanceText = "",
                        savedText = "",
                        ratingText = "",
                        tags = emptyList(),
                        days = emptyList(),
                        coverStart = Color(0xFFE8F5EF),
                        coverEnd = Color(0xFFD7EFE3),
                        tall = false,
                        coverUrl = candidate.coverUrl,
                        shareSlug = candidate.meta,
                    )
                )
            }
        }
        val onOpen3 = remember(onOpenGuideReference) {
            { candidate: TripReferenceCandidate -> onOpenGuideReference(candidate.toGuideBuyerBookingPreview()) }
        }
        // Only sheetMode is keyed. isSaving and manageDraft are read from the captured fields each
        // time the callback runs, so the latest saving flag is seen. The draft is set before the
        // sheet mode changes, so the manage sheet finds its candidate when it opens.
        val onManage = remember(sheetMode) { manageCallback(TripReferenceType.Cms) }
        val onManage2 = remember(sheetMode) { manageCallback(TripReferenceType.Route) }
        val onManage3 = remember(sheetMode) { manageCallback(TripReferenceType.Guide) }
        TripReferenceOverviewContent(
            cmsLinked = cmsLinkedForDisplay,
            routeLinked = routeLinkedForDisplay,
            guideLinked = guideLinkedForDisplay,
            isLoading = isLoadingValue,
            errorMessage = errorMessageValue,
            onRetry = reload,
            onOpenCms = onOpen,
            onOpenRoute = onOpen2,
            onOpenGuide = onOpen3,
            onManageCms = onManage,
            onManageRoute = onManage2,
            onManageGuide = onManage3,
        )
    }

    private fun manageCallback(type: TripReferenceType): (TripReferenceCandidate) -> Unit = { candidate ->
        if (!isSaving.value) {
            manageDraft.value = TripReferenceManageDraft(type = type, reference = candidate)
            sheetMode.value = TripReferenceSheetMode.Manage
        }
    }
}
