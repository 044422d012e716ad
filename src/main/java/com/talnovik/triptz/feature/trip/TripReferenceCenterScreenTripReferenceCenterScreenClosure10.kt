package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
    private val sheetMode: MutableState<TripReferenceSheetMode>,
    private val isLoading: MutableState<Boolean>,
    private val errorMessage: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val manageDraft: MutableState<TripReferenceManageDraft?>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        scaffoldScope: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int
    ) {
        // Every remember group below relies on this fixed call order; adding or reordering groups
        // shifts the slot table between recompositions.
        sourceInformation(
            `$composer`,
            "C619@29566L42,620@29647L39,621@29723L967,645@30727L57,646@30821L214,652@31074L216,658@31329L216,613@29283L2273:TripReferenceCenterScreen.kt#etpk5s"
        )
        // 0x11 masks the parent-changed bit and the force bit; a value of 16 means nothing
        // changed, so the body is skipped when allowed.
        if ((`$changed` and 0x11) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -960308653, `$changed`, -1,
                "com.talnovik.triptz.feature.trip.TripReferenceCenterScreen.<anonymous> (TripReferenceCenterScreen.kt:613)"
            )
        }
        val cmsLinkedForDisplay = cmsLinkedForDisplay
        val routeLinkedForDisplay = routeLinkedForDisplay
        val guideLinkedForDisplay = guideLinkedForDisplay
        // Reading the state values here subscribes this scope, so a loading or error change
        // recomposes the overview.
        val isLoadingValue = isLoading.value
        val errorMessageValue = errorMessage.value
        val tripRepository = tripRepository
        val trip = trip
        val cmsReferences = cmsReferences
        val routeReferences = routeReferences
        val guideReferences = guideReferences
        val scope = scope
        `$composer`.startReplaceGroup(53186354)
        sourceInformation(`$composer`, "CC(remember):TripReferenceCenterScreen.kt#9igjgp")
        // The retry callback captures the repository, trip, the three reference states and the
        // coroutine scope; if any of them differs by instance or equality, it is rebuilt.
        // isLoading and errorMessage are not checked, so a new state object for them keeps the old
        // callback.
        val reloadChanged =
            `$composer`.changedInstance(tripRepository) or `$composer`.changedInstance(trip) or
                    `$composer`.changed(cmsReferences) or `$composer`.changed(routeReferences) or
                    `$composer`.changed(guideReferences) or `$composer`.changedInstance(scope)
        var rememberedReload = `$composer`.rememberedValue()
        if (reloadChanged || rememberedReload === Composer.Companion.Empty) {
            // showError is true because a retry comes from the user, who should see the failure
            // message.
            val value = {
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
            `$composer`.updateRememberedValue(value)
            rememberedReload = value
        }
        val reload = rememberedReload as Function0<Unit>
        `$composer`.endReplaceGroup()
        `$composer`.startReplaceGroup(53188943)
        sourceInformation(`$composer`, "CC(remember):TripReferenceCenterScreen.kt#9igjgp")
        val openContentChanged = `$composer`.changed(onOpenContentReference)
        var rememberedOpenContent = `$composer`.rememberedValue()
        if (openContentChanged || rememberedOpenContent === Composer.Companion.Empty) {
            val value = { candidate: TripReferenceCandidate ->
                onOpenContentReference(candidate.sourceId)
            }
            `$composer`.updateRememberedValue(value)
            rememberedOpenContent = value
        }
        val onOpen = rememberedOpenContent as
                Function1<TripReferenceCandidate, Unit>
        `$composer`.endReplaceGroup()
        `$composer`.startReplaceGroup(53192303)
        sourceInformation(`$composer`, "CC(remember):TripReferenceCenterScreen.kt#9igjgp")
        val openRouteChanged = `$composer`.changed(onOpenRouteReference)
        var rememberedOpenRoute = `$composer`.rememberedValue()
        if (openRouteChanged || rememberedOpenRoute === Composer.Companion.Empty) {
            // A route reference holds only a few fields, so the preview is filled from the
            // candidate: detail becomes the distance label, the source id is also placed in
            // reviewExcerpt, and every field without a source is left empty or false.
            val value = { candidate: TripReferenceCandidate ->
                onOpenRouteReference(
                    RoutePreview(
                        id = candidate.sourceId,
                        title = candidate.title,
                        subtitle = candidate.meta,
                        durationLabel = "",
                        distanceLabel = candidate.detail,
                        moodLabel = "",
                        tags = "",
                        steps = "",
                        cost = "",
                        fitness = "",
                        aiNotes = emptyList(),
                        mapStops = emptyList(),
                        startColor = Color(0xFFE8F5EF),
                        endColor = Color(0xFFD7EFE3),
                        summary = false,
                        saved = false,
                        savedAt = null,
                        reviewExcerpt = candidate.sourceId
                    )
                )
            }
            `$composer`.updateRememberedValue(value)
            rememberedOpenRoute = value
        }
        val onOpen2 = rememberedOpenRoute as
                Function1<TripReferenceCandidate, Unit>
        `$composer`.endReplaceGroup()
        `$composer`.startReplaceGroup(53223521)
        sourceInformation(`$composer`, "CC(remember):TripReferenceCenterScreen.kt#9igjgp")
        val openGuideChanged = `$composer`.changed(onOpenGuideReference)
        var rememberedOpenGuide = `$composer`.rememberedValue()
        if (openGuideChanged || rememberedOpenGuide === Composer.Companion.Empty) {
            val value = { candidate: TripReferenceCandidate ->
                onOpenGuideReference(candidate.toGuideBuyerBookingPreview())
            }
            `$composer`.updateRememberedValue(value)
            rememberedOpenGuide = value
        }
        val onOpen3 = rememberedOpenGuide as
                Function1<TripReferenceCandidate, Unit>
        `$composer`.endReplaceGroup()
        val sheetMode = sheetMode
        `$composer`.startReplaceGroup(53226686)
        sourceInformation(`$composer`, "CC(remember):TripReferenceCenterScreen.kt#9igjgp")
        val manageCmsChanged = `$composer`.changed(sheetMode)
        var rememberedManageCms = `$composer`.rememberedValue()
        // Only sheetMode is keyed. isSaving and manageDraft are read from the captured fields each
        // time the callback runs, so the latest saving flag is seen.
        if (manageCmsChanged || rememberedManageCms === Composer.Companion.Empty) {
            val value = { candidate: TripReferenceCandidate ->
                if (!isSaving.value) {
                    // The draft is set before the sheet mode changes, so the manage sheet finds
                    // its candidate when it opens.
                    manageDraft.value = TripReferenceManageDraft(
                        type = TripReferenceType.Cms,
                        candidate = candidate
                    )
                    sheetMode.value = TripReferenceSheetMode.Manage
                }
            }
            `$composer`.updateRememberedValue(value)
            rememberedManageCms = value
        }
        val onManage = rememberedManageCms as
                Function1<TripReferenceCandidate, Unit>
        `$composer`.endReplaceGroup()
        val sheetMode2 = sheetMode
        `$composer`.startReplaceGroup(53234784)
        sourceInformation(`$composer`, "CC(remember):TripReferenceCenterScreen.kt#9igjgp")
        val manageRouteChanged = `$composer`.changed(sheetMode2)
        var rememberedManageRoute = `$composer`.rememberedValue()
        if (manageRouteChanged || rememberedManageRoute === Composer.Companion.Empty) {
            val value = { candidate: TripReferenceCandidate ->
                if (!isSaving.value) {
                    manageDraft.value = TripReferenceManageDraft(
                        type = TripReferenceType.Route,
                        candidate = candidate
                    )
                    sheetMode2.value = TripReferenceSheetMode.Manage
                }
            }
            `$composer`.updateRememberedValue(value)
            rememberedManageRoute = value
        }
        val onManage2 = rememberedManageRoute as
                Function1<TripReferenceCandidate, Unit>
        `$composer`.endReplaceGroup()
        val sheetMode3 = sheetMode
        `$composer`.startReplaceGroup(53242944)
        sourceInformation(`$composer`, "CC(remember):TripReferenceCenterScreen.kt#9igjgp")
        val manageGuideChanged = `$composer`.changed(sheetMode3)
        var rememberedManageGuide = `$composer`.rememberedValue()
        if (manageGuideChanged || rememberedManageGuide === Composer.Companion.Empty) {
            val value = { candidate: TripReferenceCandidate ->
                if (!isSaving.value) {
                    manageDraft.value = TripReferenceManageDraft(
                        type = TripReferenceType.Guide,
                        candidate = candidate
                    )
                    sheetMode3.value = TripReferenceSheetMode.Manage
                }
            }
            `$composer`.updateRememberedValue(value)
            rememberedManageGuide = value
        }
        val onManage3 = rememberedManageGuide as
                Function1<TripReferenceCandidate, Unit>
        `$composer`.endReplaceGroup()
        // $changed of 0 tells the callee that every argument's stability is unknown, so it
        // compares them all itself.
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
            `$composer` = `$composer`,
            `$changed` = 0,
            `$changed1` = 0
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
