/*
 * Renders the body of the trip supplies screen as a composable lambda over a ColumnScope, built
 * from state holders and derived lists that the enclosing screen passes in. Each recomposition
 * reads those states to choose what appears: an error banner, then either the template picker or
 * the filter tabs with the supply list, then whichever of the create, edit and delete dialogs its
 * controlling state turns on. User actions write back into the same MutableState objects, or hand
 * them on to refreshSupplies, confirmSupply, saveTemplate, deleteSupply and the dialog content
 * classes, so those helpers can update the screen.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope

/**
 * Body of the supplies screen scaffold: status banner, filter tabs, supply list or templates,
 * and the create, edit and delete dialogs.
 */
internal class TripSuppliesScreenTripSuppliesScreenClosure7(
    private val tripRepository: TripRepository?,
    private val filterCounts: Map<TripSupplyFilterOption, Int>,
    private val selectedCategoryTabCode: MutableState<String?>,
    private val templatesForDisplay: List<TripSupplyTemplatePreview>,
    private val suppliesForDisplay: List<TripSupplyPreview>,
    private val categoryTabs: List<TripSupplyCategoryTab>,
    private val suppliesInSelectedCategory: List<TripSupplyPreview>,
    private val trip: TripSummary,
    private val editingSupply: MutableState<TripSupplyPreview?>,
    private val showCreateForm: MutableState<Boolean>,
    private val selectedAssigneeUserId: MutableState<String?>,
    private val supplies: MutableState<List<TripSupplyPreview>?>,
    private val templates: MutableState<List<TripSupplyTemplatePreview>>,
    private val scope: CoroutineScope,
    private val newSupplyName: MutableState<String>,
    private val newSupplyCategoryCode: MutableState<String>,
    private val newSupplyQuantity: MutableState<Int>,
    private val pendingDeleteSupply: MutableState<TripSupplyPreview?>,
    private val resetCreateForm: (Boolean) -> Unit,
    private val errorMessage: MutableState<String?>,
    private val showsTemplates: MutableState<Boolean>,
    private val selectedFilter: MutableState<TripSupplyFilterOption>,
    private val selectedTemplateId: MutableState<String?>,
    private val initialLoadError: MutableState<String?>,
    private val confirmingSupplyId: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val savingSupply: MutableState<Boolean>,
    private val memberOptions: List<TripSupplyMemberOption>,
    private val allSuppliesForDisplay: List<TripSupplyPreview>,
) : @Composable (ColumnScope) -> Unit {
    // Each remember below is keyed on state holder objects rather than their values, so a callback
    // is rebuilt only when a different holder or repository is passed in; the values themselves
    // are read when the callback runs.
    @Composable
    override fun invoke(scaffoldScope: ColumnScope) {
        // False only while a repository exists and its first supply list has not arrived yet.
        val suppliesLoaded = !(tripRepository != null && supplies.value == null)
        val errorText = errorMessage.value
        // The banner stays hidden until the first supply list arrives, unless templates are
        // showing. For example, with a repository present, supplies null, templates hidden and
        // errorMessage set, suppliesLoaded is false and no banner appears. The list receives
        // initialLoadError separately.
        if (errorText != null && !errorText.isBlank() && (showsTemplates.value || suppliesLoaded)) {
            TripInlineStatusBanner(
                "物资同步未完成",
                errorMessage.value ?: "物资同步失败，请重试",
                Modifier.testTag("trip-supplies-error-banner"),
            )
        }
        if (!showsTemplates.value) {
            // The filter tabs appear only in list mode. Picking a filter also sets the category
            // tab to null, so the list is not left on a tab chosen under the previous filter.
            TripSupplyFilterTabs(
                selectedFilter.value,
                filterCounts,
                remember(selectedCategoryTabCode) {
                    { tmpFilter: TripSupplyFilterOption ->
                        selectedFilter.value = tmpFilter
                        selectedCategoryTabCode.value = null
                    }
                },
            )
        }
        // Templates and the supply list are mutually exclusive.
        if (showsTemplates.value) {
            // Choosing a template only records its id in selectedTemplateId; it is later passed on
            // to the refresh, confirm, save and delete helpers.
            TripSupplyTemplateContent(
                templatesForDisplay,
                selectedTemplateId.value,
                remember { { tmpTemplateId: String -> selectedTemplateId.value = tmpTemplateId } },
            )
        } else {
            // This is true only before the first load finishes and while no load error exists.
            // With supplies null and initialLoadError null it is true; once initialLoadError is
            // set it turns false, so the list can show that error and the retry action instead.
            val awaitingFirstLoad = !suppliesLoaded && initialLoadError.value == null
            val onRetryLoad: () -> Unit = remember(tripRepository, trip, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates, scope) {
                {
                    // A tap while a load is running is ignored, so repeated taps cannot start
                    // overlapping refreshes.
                    if (!isLoading.value) {
                        refreshSupplies(tripRepository, trip, scope, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates, selectedTemplateId, isLoading, errorMessage, initialLoadError, true)
                    }
                }
            }
            // The supply id and the requested ready flag are forwarded to confirmSupply together
            // with confirmingSupplyId; the current value of that state is also given to the list
            // below.
            val onSetReady: (String, Boolean) -> Unit = remember(tripRepository, scope, trip, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates) {
                { id, ready ->
                    confirmSupply(tripRepository, scope, confirmingSupplyId, errorMessage, trip, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates, selectedTemplateId, isLoading, initialLoadError, id, ready)
                }
            }
            // The count passed is the size of suppliesForDisplay, while the rows shown are those
            // in suppliesInSelectedCategory.
            TripSupplyListContent(
                categoryTabs,
                selectedCategoryTabCode.value,
                remember(selectedCategoryTabCode) { { code: String? -> selectedCategoryTabCode.value = code } },
                suppliesInSelectedCategory,
                suppliesForDisplay.size,
                selectedFilter.value,
                selectedFilter.value,
                awaitingFirstLoad,
                initialLoadError.value,
                onRetryLoad,
                // Clearing resets both the filter (to All) and the category tab, matching what
                // the filter tabs do when a new filter is picked.
                remember(selectedCategoryTabCode) {
                    {
                        selectedFilter.value = TripSupplyFilterOption.All
                        selectedCategoryTabCode.value = null
                    }
                },
                confirmingSupplyId.value,
                onSetReady,
                remember(editingSupply, newSupplyName, newSupplyCategoryCode, newSupplyQuantity, selectedAssigneeUserId) {
                    { preview: TripSupplyPreview ->
                        if (!savingSupply.value) {
                            // Edit and delete taps are ignored while savingSupply is true.
                            // startEditSupply gets the same name, category, quantity and assignee
                            // states that the create dialog uses, plus the tapped preview.
                            startEditSupply(editingSupply, newSupplyName, newSupplyCategoryCode, newSupplyQuantity, selectedAssigneeUserId, preview)
                        }
                    }
                },
                remember(pendingDeleteSupply) {
                    { preview: TripSupplyPreview ->
                        if (!savingSupply.value) pendingDeleteSupply.value = preview
                    }
                },
                // Saving a template is blocked while savingSupply is true. saveTemplate receives
                // savingSupply so it can set that flag itself.
                remember(tripRepository, scope, trip, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates) {
                    {
                        if (!savingSupply.value) {
                            saveTemplate(tripRepository, scope, savingSupply, errorMessage, trip, editingSupply, showCreateForm, selectedAssigneeUserId, supplies, templates, selectedTemplateId, isLoading, initialLoadError)
                        }
                    }
                },
            )
        }
        if (showCreateForm.value) {
            // The create dialog is shown while showCreateForm is true. It receives
            // savingSupply.value so it can reflect a save that is still running.
            TripSupplyEditorDialog(
                "新增物资",
                savingSupply.value,
                remember(showCreateForm, resetCreateForm) {
                    {
                        // Dismissing hides the dialog first and then calls resetCreateForm(false)
                        // to clear the shared form fields.
                        showCreateForm.value = false
                        resetCreateForm(false)
                    }
                },
            ) {
                // The dialog body is a separate closure that is constructed and invoked at once.
                // Unlike the edit body, it also receives allSuppliesForDisplay.
                TripSuppliesScreenTripSuppliesScreenClosure7x11(
                    newSupplyName,
                    newSupplyCategoryCode,
                    newSupplyQuantity,
                    selectedAssigneeUserId,
                    memberOptions,
                    tripRepository,
                    scope,
                    trip,
                    allSuppliesForDisplay,
                    resetCreateForm,
                    showCreateForm,
                    editingSupply,
                    supplies,
                    templates,
                    savingSupply,
                    errorMessage,
                    selectedTemplateId,
                    isLoading,
                    initialLoadError,
                )()
            }
        }
        if (editingSupply.value != null) {
            // The edit dialog stays open for as long as editingSupply holds a preview. It reuses
            // the same form states as the create dialog.
            TripSupplyEditorDialog(
                "编辑物资",
                savingSupply.value,
                remember(editingSupply, resetCreateForm) {
                    {
                        // Clearing editingSupply closes this dialog. The reset call then clears
                        // the form fields that were shared with it.
                        editingSupply.value = null
                        resetCreateForm(false)
                    }
                },
            ) {
                TripSuppliesScreenTripSuppliesScreenClosure7x12x2(
                    newSupplyName,
                    newSupplyCategoryCode,
                    newSupplyQuantity,
                    selectedAssigneeUserId,
                    memberOptions,
                    tripRepository,
                    editingSupply,
                    scope,
                    trip,
                    resetCreateForm,
                    showCreateForm,
                    supplies,
                    templates,
                    savingSupply,
                    errorMessage,
                    selectedTemplateId,
                    isLoading,
                    initialLoadError,
                )()
            }
        }
        // The pending supply is copied into a local variable so that onConfirm still deletes this
        // supply after pendingDeleteSupply has been set to null.
        val target = pendingDeleteSupply.value
        if (target != null) {
            // inFlight is fixed at false because onConfirm clears pendingDeleteSupply, which
            // closes the dialog before deleteSupply starts. deleteSupply receives savingSupply and
            // errorMessage instead. Cancelling only clears the pending supply and changes nothing
            // else.
            TripConfirmDialog(
                title = "删除物资",
                message = "确定删除「" + target.name + "」吗？删除后无法恢复。",
                detail = "删除后当前物资清单和准备状态会立即更新，如仍需要该物资需重新添加。",
                confirmLabel = "删除",
                destructive = true,
                inFlight = false,
                testTag = "trip-supply-delete-dialog",
                onConfirm = {
                    pendingDeleteSupply.value = null
                    deleteSupply(
                        tripRepository,
                        scope,
                        supplies,
                        errorMessage,
                        savingSupply,
                        trip,
                        editingSupply,
                        showCreateForm,
                        selectedAssigneeUserId,
                        templates,
                        selectedTemplateId,
                        isLoading,
                        initialLoadError,
                        target,
                    )
                },
                onDismiss = { pendingDeleteSupply.value = null },
            )
        }
    }
}
