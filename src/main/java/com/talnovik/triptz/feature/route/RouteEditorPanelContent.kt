/*
 * Draws the route editor's map panel as a composable function object that is invoked with a
 * ColumnScope, reading every value from the MutableState holders and plain values captured in its
 * constructor. Each recomposition shows an optional status line, then picks the overview or
 * planning content from activeTabState. User actions flow back through lambdas and remembered
 * callback objects that write into the same shared state holders. The inline title and description
 * callbacks also set isDirtyState to true.
 */
package com.talnovik.triptz.feature.route

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Map panel content of the route editor: an inline status line, then either the overview or the planning tab.
internal class RouteEditorScreenRouteEditorScreenClosure16(
    private val titleState: MutableState<String>,
    private val isDirtyState: MutableState<Boolean>,
    private val descriptionState: MutableState<String>,
    private val infoTagsDraftState: MutableState<String>,
    private val infoTagsState: MutableState<List<String>>,
    private val routeSnapshotState: MutableState<RoutePreview>,
    private val highlightTagsState: MutableState<List<String>>,
    private val highlightTagsDraftState: MutableState<String>,
    private val coverLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val selectedGroupIdForMap: String,
    private val selectedGroupIdState: MutableState<String?>,
    private val editingGroupIdState: MutableState<String?>,
    private val pendingInsertTargetState: MutableState<RouteInsertTarget?>,
    private val showPickerState: MutableState<Boolean>,
    private val editingLocationIdState: MutableState<String?>,
    private val viewingLocationIdState: MutableState<String?>,
    private val editorState: MutableState<TravelRouteEditor?>,
    private val groupsState: MutableState<List<TravelRouteEditorGroup>>,
    private val locationsState: MutableState<List<TravelRouteEditorLocation>>,
    private val route: RoutePreview,
    private val isLoadingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val activeTabState: MutableState<RouteEditorTab>,
    private val showRegionPickerState: MutableState<Boolean>,
    private val isCoverUploadingState: MutableState<Boolean>,
    private val coverMessageState: MutableState<String?>,
    private val showGroupNameSheetState: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(p1: ColumnScope) {
        // The status line appears only while loading or when the message has visible text: loading
        // false with message null or "  " shows nothing.
        if (isLoadingState.value || !messageState.value.isNullOrBlank()) {
            // Loading takes priority, so a pending message stays hidden until isLoadingState turns
            // false.
            RouteEditorInlineState(
                if (isLoadingState.value) "正在同步路线编辑快照" else messageState.value.orEmpty(),
                Modifier.padding(horizontal = 20.dp, vertical = 8.dp)
            )
        }
        // Every tab value other than Overview falls through to the planning branch.
        if (activeTabState.value == RouteEditorTab.Overview) {
            RouteEditorOverviewContent(
                routeSnapshotState.value,
                titleState.value,
                { it: String -> titleState.value = it; isDirtyState.value = true },
                descriptionState.value,
                { it: String -> descriptionState.value = it; isDirtyState.value = true },
                infoTagsState.value,
                infoTagsDraftState.value,
                remember(infoTagsDraftState, isDirtyState) {
                    // Keyed on the state holder objects rather than their values, so the same
                    // callback instance survives recompositions while the text changes.
                    RouteEditorScreenRouteEditorScreenClosure16x3x1(infoTagsDraftState, isDirtyState)
                },
                remember(infoTagsState, infoTagsDraftState, routeSnapshotState, highlightTagsState, isDirtyState) {
                    // Gets the info and highlight tag lists plus the route snapshot, so this
                    // callback has access to both tag collections.
                    RouteEditorScreenRouteEditorScreenClosure16x4x1(
                        infoTagsState,
                        infoTagsDraftState,
                        routeSnapshotState,
                        highlightTagsState,
                        isDirtyState
                    )
                },
                remember(infoTagsState, routeSnapshotState, highlightTagsState, isDirtyState) {
                    // Same inputs as the callback above except the info draft text.
                    RouteEditorScreenRouteEditorScreenClosure16x5x1(
                        infoTagsState,
                        routeSnapshotState,
                        highlightTagsState,
                        isDirtyState
                    )
                },
                highlightTagsState.value,
                highlightTagsDraftState.value,
                remember(highlightTagsDraftState, isDirtyState) {
                    // Mirrors the info draft callback, but for the highlight draft.
                    RouteEditorScreenRouteEditorScreenClosure16x6x1(highlightTagsDraftState, isDirtyState)
                },
                remember(highlightTagsState, highlightTagsDraftState, routeSnapshotState, infoTagsState, isDirtyState) {
                    // Mirrors the info tag callback above with the roles swapped: highlight draft
                    // and list first, info list as the extra input.
                    RouteEditorScreenRouteEditorScreenClosure16x7x1(
                        highlightTagsState,
                        highlightTagsDraftState,
                        routeSnapshotState,
                        infoTagsState,
                        isDirtyState
                    )
                },
                remember(highlightTagsState, routeSnapshotState, infoTagsState, isDirtyState) {
                    // Mirrors the callback without a draft, with the highlight list first.
                    RouteEditorScreenRouteEditorScreenClosure16x8x1(
                        highlightTagsState,
                        routeSnapshotState,
                        infoTagsState,
                        isDirtyState
                    )
                },
                { showRegionPickerState.value = true },
                { coverLauncher.launch("image/*") },
                isCoverUploadingState.value,
                coverMessageState.value
            )
        } else {
            // selectedGroupIdForMap is a plain String fixed when this object was built, so the
            // selection lambda writing selectedGroupIdState does not change the value passed here
            // by this instance.
            RouteEditorPlanningContent(
                routeSnapshotState.value,
                selectedGroupIdForMap,
                { it: String -> selectedGroupIdState.value = it },
                { it: String -> editingGroupIdState.value = it },
                { showGroupNameSheetState.value = true },
                remember(pendingInsertTargetState, showPickerState) {
                    // Gets the pending insert target and picker flag state holders.
                    RouteEditorScreenRouteEditorScreenClosure16x14x1(pendingInsertTargetState, showPickerState)
                },
                remember(editingLocationIdState, viewingLocationIdState) {
                    // Gets both location id holders, the same pair the inline lambda below writes.
                    RouteEditorScreenRouteEditorScreenClosure16x15x1(editingLocationIdState, viewingLocationIdState)
                },
                { it: String ->
                    viewingLocationIdState.value = null
                    // Viewing is cleared first, so starting an edit leaves only
                    // editingLocationIdState holding an id.
                    editingLocationIdState.value = it
                },
                remember(
                    editorState,
                    groupsState,
                    routeSnapshotState,
                    isDirtyState,
                    locationsState,
                    route,
                    highlightTagsState,
                    infoTagsState
                ) {
                    // route is a plain value used as a remember key, so a different route yields a
                    // new callback instance, while changes inside the state holders keep the
                    // existing one.
                    RouteEditorScreenRouteEditorScreenClosure16x17x1(
                        editorState,
                        groupsState,
                        routeSnapshotState,
                        isDirtyState,
                        locationsState,
                        route,
                        highlightTagsState,
                        infoTagsState
                    )
                }
            )
        }
    }
}
