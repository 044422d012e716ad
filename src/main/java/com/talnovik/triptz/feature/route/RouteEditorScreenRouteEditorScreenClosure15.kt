/*
 * Draws the route editor's map overlay as a composable lambda object: a centred success HUD while
 * a success message is set, and a bottom bar whose back and save buttons call requestBack and
 * saveEditor. The object does no editing itself. It keeps the editor's shared MutableState holders
 * and passes them on. Reading those holders during composition makes the overlay redraw when
 * another part of the screen changes them.
 */
package com.talnovik.triptz.feature.route

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.component.TransientStatusHud
import kotlinx.coroutines.CoroutineScope

/**
 * Map panel overlay of the route editor: the success HUD and the bottom bar with back and save actions.
 */
internal class RouteEditorScreenRouteEditorScreenClosure15(
    private val showPicker: MutableState<Boolean>,
    private val pendingInsertTarget: MutableState<RouteInsertTarget?>,
    private val isDirty: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val routeRepository: RouteRepository,
    private val editor: MutableState<TravelRouteEditor?>,
    private val routeId: String,
    private val context: Context,
    private val locations: MutableState<List<TravelRouteEditorLocation>>,
    private val title: MutableState<String>,
    private val description: MutableState<String>,
    private val infoTags: MutableState<List<String>>,
    private val highlightTags: MutableState<List<String>>,
    private val groups: MutableState<List<TravelRouteEditorGroup>>,
    private val successMessage: MutableState<String?>,
    private val showDiscardConfirm: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : @Composable (BoxScope) -> Unit {
    /**
     * The BoxScope parameter is named scope, which hides the CoroutineScope field of the same
     * name, so the body reaches the field through the qualified
     * this@RouteEditorScreenRouteEditorScreenClosure15.
     */
    @Composable
    override fun invoke(scope: BoxScope) {
        // A full-size inner Box gives the HUD and the bar a BoxScope to align against, so they sit
        // at the centre and the bottom centre of the panel.
        Box(modifier = Modifier.fillMaxSize()) {
            // Reading the holder during composition subscribes the overlay to it, so setting
            // successMessage back to null removes the HUD at the next recomposition.
            val successText = successMessage.value
            if (successText != null) {
                // The test tag gives UI tests a fixed name to find the HUD by.
                TransientStatusHud(
                    message = successText,
                    modifier = Modifier.align(alignment = Alignment.Center),
                    testTag = "route-editor-success-hud",
                )
            }
            // The keys are the holder objects rather than their values, so one lambda survives
            // recompositions while the values change. requestBack gets the holders themselves and
            // sees whatever they contain when the button is pressed.
            val onBackAction: () -> Unit =
                remember(showPicker, pendingInsertTarget, isDirty, this@RouteEditorScreenRouteEditorScreenClosure15.onBack) {
                    {
                        requestBack(
                            onBack = this@RouteEditorScreenRouteEditorScreenClosure15.onBack,
                            showPicker = showPicker,
                            pendingInsertTarget = pendingInsertTarget,
                            isDirty = isDirty,
                            showDiscardConfirm = showDiscardConfirm,
                        )
                    }
                }
            // This follows the back action's pattern: a new save lambda is built only when the
            // coroutine scope, repository, route id, context or one of the keyed holder objects is
            // replaced.
            val saveAction: () -> Unit =
                remember(
                    this@RouteEditorScreenRouteEditorScreenClosure15.scope,
                    routeRepository,
                    editor,
                    routeId,
                    context,
                    isDirty,
                    locations,
                    title,
                    description,
                    infoTags,
                    highlightTags,
                    groups,
                ) {
                    {
                        // saveEditor gets the CoroutineScope field, not the BoxScope parameter. It
                        // also gets the isSaving, successMessage and message holders that this
                        // overlay reads, so any value saveEditor writes to them shows up in the
                        // HUD and the bar.
                        saveEditor(
                            scope = this@RouteEditorScreenRouteEditorScreenClosure15.scope,
                            routeRepository = routeRepository,
                            routeId = routeId,
                            context = context,
                            isSaving = isSaving,
                            editor = editor,
                            isDirty = isDirty,
                            successMessage = successMessage,
                            message = message,
                            locations = locations,
                            title = title,
                            description = description,
                            infoTags = infoTags,
                            highlightTags = highlightTags,
                            groups = groups,
                        )
                    }
                }
            // isSaving.value is read during composition, so the bar recomposes whenever the flag
            // changes. The bar sits at the bottom centre with a 24 dp side inset and a 20 dp
            // vertical inset.
            RouteEditorBottomBar(
                onBackAction = onBackAction,
                onSaveAction = saveAction,
                isSaving = isSaving.value,
                modifier =
                    Modifier
                        .align(alignment = Alignment.BottomCenter)
                        .padding(horizontal = 24.dp, vertical = 20.dp),
            )
        }
    }
}
