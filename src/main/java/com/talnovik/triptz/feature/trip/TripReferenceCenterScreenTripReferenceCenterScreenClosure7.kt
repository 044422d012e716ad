/*
 * Renders the trip reference editing surface from state held by its caller: a bottom sheet while
 * `sheetMode` is set, a delete confirmation dialog while `deleteDraft` is set, and a centred
 * status message while `successMessage` is set. Each pass reads the current `MutableState` values
 * and hands them to `TripReferenceBottomSheet` as plain values, together with remembered
 * callbacks. The callbacks write back into the same state holders or call the search, handle and
 * delete helpers, which then drives the next recomposition. Most callbacks check `isSaving` first,
 * so a write in progress blocks dismissal, remark edits, delete requests and new deletions.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.talnovik.triptz.ui.component.TransientStatusHud

import kotlinx.coroutines.CoroutineScope

internal class TripReferenceCenterScreenTripReferenceCenterScreenClosure7(
    private val cmsCandidatesForDisplay: List<TripReferenceCandidate>,
    private val routeCandidatesForDisplay: List<TripReferenceCandidate>,
    private val guideCandidatesForDisplay: List<TripReferenceCandidate>,
    private val sheetMode: MutableState<TripReferenceSheetMode?>,
    private val onBack: () -> Unit,
    private val activeType: MutableState<TripReferenceType>,
    private val cmsSearchKeyword: MutableState<String>,
    private val tripRepository: TripRepository,
    private val cmsSearchResults: MutableState<List<TripReferenceCandidate>?>,
    private val cmsLinkedForDisplay: List<TripReferenceCandidate>,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val cmsSelectedSource: MutableState<TripReferenceSource>,
    private val routeSearchKeyword: MutableState<String>,
    private val routeSearchResults: MutableState<List<TripReferenceCandidate>?>,
    private val routeLinkedForDisplay: List<TripReferenceCandidate>,
    private val routeSelectedSource: MutableState<TripReferenceSource>,
    private val guideSearchKeyword: MutableState<String>,
    private val guideSearchResults: MutableState<List<TripReferenceCandidate>?>,
    private val guideLinkedForDisplay: List<TripReferenceCandidate>,
    private val cmsReferences: MutableState<List<TripReferenceCandidate>>,
    private val routeReferences: MutableState<List<TripReferenceCandidate>>,
    private val guideReferences: MutableState<List<TripReferenceCandidate>>,
    private val manageDraft: MutableState<TripReferenceManageDraft?>,
    private val isSaving: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val deleteDraft: MutableState<TripReferenceManageDraft?>,
    private val isLoading: MutableState<Boolean>,
    private val successMessage: MutableState<String?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Reading `sheetMode` during composition subscribes this scope to it. While the value is
        // null, no sheet is emitted at all.
        val currentSheetMode = sheetMode.value
        if (currentSheetMode != null) {
            // Each `.value` read here registers a dependency, so a change to any of these states
            // recomposes the sheet with fresh snapshot values.
            val currentActiveType = activeType.value
            val currentManageDraft = manageDraft.value
            // The three candidate lists are constructor values, not state. They only change when a
            // new instance of this class is built with new lists.
            val currentCmsCandidates = cmsCandidatesForDisplay
            val currentRouteCandidates = routeCandidatesForDisplay
            val currentGuideCandidates = guideCandidatesForDisplay
            val currentCmsSelectedSource = cmsSelectedSource.value
            val currentRouteSelectedSource = routeSelectedSource.value
            val currentCmsSearchKeyword = cmsSearchKeyword.value
            val currentRouteSearchKeyword = routeSearchKeyword.value
            val currentGuideSearchKeyword = guideSearchKeyword.value
            val currentIsSaving = isSaving.value
            val currentErrorMessage = errorMessage.value

            // Arguments are positional, so the order of the values and of the twelve callbacks
            // below must match the parameter order of `TripReferenceBottomSheet`.
            TripReferenceBottomSheet(
                currentSheetMode,
                currentActiveType,
                currentManageDraft,
                currentCmsCandidates,
                currentRouteCandidates,
                currentGuideCandidates,
                currentCmsSelectedSource,
                currentRouteSelectedSource,
                currentCmsSearchKeyword,
                currentRouteSearchKeyword,
                currentGuideSearchKeyword,
                currentIsSaving,
                currentErrorMessage,
                remember(sheetMode, onBack) {
                    {
                        // Dismissal is ignored while a save is running. Otherwise `navigateBack`
                        // receives `onBack` together with the draft and sheet-mode states.
                        if (!isSaving.value) {
                            navigateBack(onBack, deleteDraft, manageDraft, sheetMode)
                        }
                    }
                },
                remember(
                    activeType,
                    sheetMode,
                    cmsSearchKeyword,
                    tripRepository,
                    cmsSearchResults,
                    cmsLinkedForDisplay,
                    scope,
                    trip,
                    cmsSelectedSource,
                    routeSearchKeyword,
                    routeSearchResults,
                    routeLinkedForDisplay,
                    routeSelectedSource,
                    guideSearchKeyword,
                    guideSearchResults,
                    guideLinkedForDisplay,
                ) {
                    { type: TripReferenceType ->
                        activeType.value = type
                        // Picking a type drops any open manage draft and switches the sheet to
                        // `CandidatePicker` before a search is started for that type.
                        manageDraft.value = null
                        sheetMode.value = TripReferenceSheetMode.CandidatePicker
                        // Each branch passes only the keyword, results, linked list and source
                        // that belong to the chosen type. The Guide branch has no selected-source
                        // argument because no guide source state exists.
                        when (type) {
                            TripReferenceType.Cms -> searchCmsReferences(
                                tripRepository,
                                scope,
                                cmsSearchKeyword,
                                cmsLinkedForDisplay,
                                cmsSearchResults,
                                isLoading,
                                errorMessage,
                                trip,
                                cmsSelectedSource,
                            )
                            TripReferenceType.Route -> searchRouteReferences(
                                tripRepository,
                                scope,
                                routeSearchKeyword,
                                routeLinkedForDisplay,
                                routeSearchResults,
                                isLoading,
                                errorMessage,
                                trip,
                                routeSelectedSource,
                            )
                            TripReferenceType.Guide -> searchGuideReferences(
                                tripRepository,
                                scope,
                                guideSearchKeyword,
                                guideLinkedForDisplay,
                                guideSearchResults,
                                isLoading,
                                errorMessage,
                                trip,
                            )
                        }
                    }
                },
                remember(cmsSelectedSource, cmsSearchResults) {
                    { source: TripReferenceSource ->
                        cmsSelectedSource.value = source
                        // Changing the Cms source discards the earlier results by setting them to
                        // null rather than to an empty list, which returns the nullable state to
                        // its unset case for the new source.
                        cmsSearchResults.value = null
                    }
                },
                remember(routeSelectedSource, routeSearchResults) {
                    { source: TripReferenceSource ->
                        routeSelectedSource.value = source
                        // Same reset for Route. The keyword callbacks that follow only store text;
                        // a search runs only on a type pick or through the search callback below.
                        routeSearchResults.value = null
                    }
                },
                remember(cmsSearchKeyword) {
                    { keyword: String ->
                        cmsSearchKeyword.value = keyword
                    }
                },
                remember(routeSearchKeyword) {
                    { keyword: String ->
                        routeSearchKeyword.value = keyword
                    }
                },
                remember(guideSearchKeyword) {
                    { keyword: String ->
                        guideSearchKeyword.value = keyword
                    }
                },
                remember(
                    activeType,
                    cmsSearchKeyword,
                    tripRepository,
                    cmsSearchResults,
                    cmsLinkedForDisplay,
                    scope,
                    trip,
                    cmsSelectedSource,
                    routeSearchKeyword,
                    routeSearchResults,
                    routeLinkedForDisplay,
                    routeSelectedSource,
                    guideSearchKeyword,
                    guideSearchResults,
                    guideLinkedForDisplay,
                ) {
                    {
                        // Reads `activeType.value` when the callback runs, not the
                        // `currentActiveType` snapshot, so a type changed since the last
                        // composition is still honoured.
                        when (activeType.value) {
                            // Cms search with the Cms keyword, results, linked list and selected
                            // source, sharing `isLoading` and `errorMessage` with the other types.
                            TripReferenceType.Cms -> searchCmsReferences(
                                tripRepository,
                                scope,
                                cmsSearchKeyword,
                                cmsLinkedForDisplay,
                                cmsSearchResults,
                                isLoading,
                                errorMessage,
                                trip,
                                cmsSelectedSource,
                            )
                            TripReferenceType.Route -> searchRouteReferences(
                                tripRepository,
                                scope,
                                routeSearchKeyword,
                                routeLinkedForDisplay,
                                routeSearchResults,
                                isLoading,
                                errorMessage,
                                trip,
                                routeSelectedSource,
                            )
                            // The Guide search, like the Guide branch above, takes no source
                            // argument.
                            TripReferenceType.Guide -> searchGuideReferences(
                                tripRepository,
                                scope,
                                guideSearchKeyword,
                                guideLinkedForDisplay,
                                guideSearchResults,
                                isLoading,
                                errorMessage,
                                trip,
                            )
                        }
                    }
                },
                remember(
                    activeType,
                    tripRepository,
                    cmsReferences,
                    cmsLinkedForDisplay,
                    cmsSearchResults,
                    cmsCandidatesForDisplay,
                    sheetMode,
                    scope,
                    trip,
                    routeReferences,
                    guideReferences,
                    routeLinkedForDisplay,
                    routeSearchResults,
                    routeCandidatesForDisplay,
                    guideLinkedForDisplay,
                    guideSearchResults,
                    guideCandidatesForDisplay,
                ) {
                    { candidate: TripReferenceCandidate ->
                        when (activeType.value) {
                            // Candidate selection dispatches on the current `activeType`. Each
                            // handler gets its own type's linked, candidate, reference and result
                            // state, plus the reference states of the other two types, and it is
                            // called without the remark argument that the remark callback adds.
                            TripReferenceType.Cms -> handleCmsReference(
                                tripRepository,
                                scope,
                                cmsLinkedForDisplay,
                                cmsCandidatesForDisplay,
                                cmsReferences,
                                cmsSearchResults,
                                manageDraft,
                                sheetMode,
                                successMessage,
                                isSaving,
                                errorMessage,
                                trip,
                                routeReferences,
                                guideReferences,
                                isLoading,
                                candidate,
                            )
                            // For Route, the other two reference states passed along are
                            // `cmsReferences` and `guideReferences`.
                            TripReferenceType.Route -> handleRouteReference(
                                tripRepository,
                                scope,
                                routeLinkedForDisplay,
                                routeCandidatesForDisplay,
                                routeReferences,
                                routeSearchResults,
                                manageDraft,
                                sheetMode,
                                successMessage,
                                isSaving,
                                errorMessage,
                                trip,
                                cmsReferences,
                                guideReferences,
                                isLoading,
                                candidate,
                            )
                            // For Guide, the other two reference states passed along are
                            // `cmsReferences` and `routeReferences`.
                            TripReferenceType.Guide -> handleGuideReference(
                                tripRepository,
                                scope,
                                guideLinkedForDisplay,
                                guideCandidatesForDisplay,
                                guideReferences,
                                guideSearchResults,
                                manageDraft,
                                sheetMode,
                                successMessage,
                                isSaving,
                                errorMessage,
                                trip,
                                cmsReferences,
                                routeReferences,
                                isLoading,
                                candidate,
                            )
                        }
                    }
                },
                remember(
                    tripRepository,
                    cmsReferences,
                    cmsLinkedForDisplay,
                    cmsSearchResults,
                    cmsCandidatesForDisplay,
                    sheetMode,
                    scope,
                    trip,
                    routeReferences,
                    guideReferences,
                    routeLinkedForDisplay,
                    routeSearchResults,
                    routeCandidatesForDisplay,
                    guideLinkedForDisplay,
                    guideSearchResults,
                    guideCandidatesForDisplay,
                ) {
                    { remark: String? ->
                        val draft = manageDraft.value
                        // A remark edit needs an open manage draft, and it is ignored while a save is
                        // running so two writes for the same reference cannot overlap. The draft's
                        // own type picks the handler here, not activeType, so an edit always goes
                        // to the list the draft came from.
                        if (draft != null && !isSaving.value) {
                            // `draft.reference` is passed in the candidate position, followed by
                            // the edited remark, which may be null.
                            when (draft.type) {
                                TripReferenceType.Cms -> handleCmsReference(
                                    tripRepository,
                                    scope,
                                    cmsLinkedForDisplay,
                                    cmsCandidatesForDisplay,
                                    cmsReferences,
                                    cmsSearchResults,
                                    manageDraft,
                                    sheetMode,
                                    successMessage,
                                    isSaving,
                                    errorMessage,
                                    trip,
                                    routeReferences,
                                    guideReferences,
                                    isLoading,
                                    draft.reference,
                                    remark,
                                )
                                TripReferenceType.Route -> handleRouteReference(
                                    tripRepository,
                                    scope,
                                    routeLinkedForDisplay,
                                    routeCandidatesForDisplay,
                                    routeReferences,
                                    routeSearchResults,
                                    manageDraft,
                                    sheetMode,
                                    successMessage,
                                    isSaving,
                                    errorMessage,
                                    trip,
                                    cmsReferences,
                                    guideReferences,
                                    isLoading,
                                    draft.reference,
                                    remark,
                                )
                                TripReferenceType.Guide -> handleGuideReference(
                                    tripRepository,
                                    scope,
                                    guideLinkedForDisplay,
                                    guideCandidatesForDisplay,
                                    guideReferences,
                                    guideSearchResults,
                                    manageDraft,
                                    sheetMode,
                                    successMessage,
                                    isSaving,
                                    errorMessage,
                                    trip,
                                    cmsReferences,
                                    routeReferences,
                                    isLoading,
                                    draft.reference,
                                    remark,
                                )
                            }
                        }
                    }
                },
                remember {
                    {
                        // A delete request does not delete anything. It copies the open manage
                        // draft into `deleteDraft`, which makes the dialog below appear on the
                        // next composition, and it does nothing when no draft is open or a save is
                        // running.
                        val draft = manageDraft.value
                        if (draft != null && !isSaving.value) {
                            deleteDraft.value = draft
                        }
                    }
                },
            )
        }
        // The dialog depends only on `deleteDraft`, not on `sheetMode`, and is emitted after the
        // sheet in the same pass. That lets it show while the sheet is open.
        val currentDeleteDraft = deleteDraft.value
        if (currentDeleteDraft != null) {
            // `isSaving.value` is read here during composition, so the dialog recomposes when the
            // saving state flips.
            TripReferenceDeleteDialog(
                currentDeleteDraft,
                isSaving.value,
                remember {
                    {
                        // Cancel is ignored while saving, so the dialog cannot be closed in the
                        // middle of a write.
                        if (!isSaving.value) {
                            deleteDraft.value = null
                        }
                    }
                },
                remember(
                    currentDeleteDraft,
                    tripRepository,
                    cmsReferences,
                    cmsLinkedForDisplay,
                    scope,
                    trip,
                    routeReferences,
                    guideReferences,
                    routeLinkedForDisplay,
                    guideLinkedForDisplay,
                    sheetMode,
                ) {
                    {
                        // Uses the draft captured at composition, which the smart cast makes
                        // non-null. Because it is a `remember` key, a different draft rebuilds
                        // this lambda and the stale one is not used.
                        val draft = currentDeleteDraft
                        if (!isSaving.value) {
                            // Dispatches on the draft's own type. Unlike the handle functions, the
                            // delete functions get no `manageDraft`, `sheetMode` or
                            // `successMessage`, so this lambda resets those itself below.
                            when (draft.type) {
                                // Cms delete with the Cms linked list and references, plus the
                                // Route and Guide references, `isSaving`, `isLoading` and
                                // `errorMessage`.
                                TripReferenceType.Cms -> deleteCmsReference(
                                    tripRepository,
                                    scope,
                                    cmsLinkedForDisplay,
                                    cmsReferences,
                                    errorMessage,
                                    isSaving,
                                    trip,
                                    routeReferences,
                                    guideReferences,
                                    isLoading,
                                    draft.reference,
                                )
                                TripReferenceType.Route -> deleteRouteReference(
                                    tripRepository,
                                    scope,
                                    routeLinkedForDisplay,
                                    routeReferences,
                                    errorMessage,
                                    isSaving,
                                    trip,
                                    cmsReferences,
                                    guideReferences,
                                    isLoading,
                                    draft.reference,
                                )
                                TripReferenceType.Guide -> deleteGuideReference(
                                    tripRepository,
                                    scope,
                                    guideLinkedForDisplay,
                                    guideReferences,
                                    errorMessage,
                                    isSaving,
                                    trip,
                                    cmsReferences,
                                    routeReferences,
                                    isLoading,
                                    draft.reference,
                                )
                            }
                            // Close the dialog and the sheet once the deletion has been started
                            deleteDraft.value = null
                            // Clearing `manageDraft` leaves no draft of the deleted reference
                            // behind, so the remark callback and the delete request callback,
                            // which both check `manageDraft`, become no-ops. These three resets
                            // run right after the delete call returns, so anything that call
                            // launches in `scope` may still be running.
                            manageDraft.value = null
                            // A null mode makes the check at the top of `invoke` skip the sheet on
                            // the next composition.
                            sheetMode.value = null
                        }
                    }
                },
            )
        }
        // The message shows whenever `successMessage` is set, on top of whatever else is emitted
        // and centred in the full available size. Nothing in this class sets or clears it; only
        // the three handle functions receive it.
        successMessage.value?.let { message ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The fixed test tag lets UI tests find this message.
                TransientStatusHud(
                    message,
                    testTag = "trip-reference-action-feedback",
                )
            }
        }
    }
}
