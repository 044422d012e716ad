/*
 * Builds the bottom action area for a trip's supplies as a composable function object that holds
 * the caller's MutableState handles. When showsTemplates is true, it shows one floating
 * call-to-action that applies the selected template. Otherwise, it shows a row of two equal-width
 * buttons: one opens the template list and the other opens the create form. Because it writes to
 * the shared states rather than to local copies, the caller's own readers recompose after each
 * change.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Widgets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource

import kotlinx.coroutines.CoroutineScope

/**
 * Takes state holders instead of plain values, so reads inside invoke are tracked for
 * recomposition and later writes reach every other reader.
 */
internal class TripSuppliesScreenTripSuppliesScreenClosure4 internal constructor(
    private val tripRepository: TripRepository?,
    private val templatesForDisplay: List<TripSupplyTemplatePreview>,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val editingSupply: MutableState<TripSupplyPreview?>,
    private val showCreateForm: MutableState<Boolean>,
    private val selectedAssigneeUserId: MutableState<String?>,
    private val supplies: MutableState<List<TripSupplyPreview>?>,
    private val templates: MutableState<List<TripSupplyTemplatePreview>>,
    private val showsTemplates: MutableState<Boolean>,
    private val applyingTemplate: MutableState<Boolean>,
    private val selectedTemplateId: MutableState<String?>,
    private val errorMessage: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val initialLoadError: MutableState<String?>,
    private val savingSupply: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (showsTemplates.value) {
            // The button is enabled only once a template id is selected, and its label and loading
            // indicator both follow applyingTemplate.
            TripFloatingCTA(
                text = if (applyingTemplate.value) "套用中" else "套用选中模板",
                testTag = "trip-supplies-apply-template",
                enabled = selectedTemplateId.value != null,
                loading = applyingTemplate.value,
                onClick = remember(tripRepository, templatesForDisplay, scope, trip, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates) {
                    {
                        // Ignore taps while a template is already being applied
                        if (!applyingTemplate.value) {
                            // Hands over the holders themselves, not their current values,
                            // together with the repository, the template list and the trip.
                            applyTemplate(
                                tripRepository,
                                templatesForDisplay,
                                scope,
                                applyingTemplate,
                                showsTemplates,
                                selectedTemplateId,
                                errorMessage,
                                trip,
                                editingSupply,
                                showCreateForm,
                                selectedAssigneeUserId,
                                supplies,
                                templates,
                                isLoading,
                                initialLoadError,
                            )
                        }
                    }
                },
            )
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TripSupplyActionButton(
                    title = "套用模板",
                    icon = TriptzIconSource.Material(Icons.Outlined.Widgets),
                    testTag = "trip-supplies-open-templates",
                    primary = false,
                    onClick = remember { { showsTemplates.value = true } },
                    modifier = Modifier.weight(1f),
                )
                TripSupplyActionButton(
                    title = if (savingSupply.value) "保存中" else "新增物资",
                    icon = TriptzIconSource.Brand(TriptzBrandIcons.Plus),
                    testTag = "trip-supplies-create",
                    primary = true,
                    onClick = remember(showCreateForm) { { if (!savingSupply.value) showCreateForm.value = true } },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
