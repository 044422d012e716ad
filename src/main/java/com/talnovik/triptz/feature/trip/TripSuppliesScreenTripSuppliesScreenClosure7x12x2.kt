/*
 * Shows the supply form in edit mode. Each field's current value is read from its shared
 * MutableState holder, and each input writes straight back to that holder. Saving passes all the
 * holders to updateSupply, but only while savingSupplyDelegate is false. Cancelling clears
 * editingSupplyDelegate and then calls resetCreateForm(false). The class is itself a composable
 * function type, so a caller can pass an instance wherever composable content is expected.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// Form content shown while an existing supply is being edited.
internal class TripSuppliesScreenTripSuppliesScreenClosure7x12x2(
    private val newSupplyNameDelegate: MutableState<String>,
    private val newSupplyCategoryCodeDelegate: MutableState<String>,
    private val newSupplyQuantityDelegate: MutableState<Int>,
    private val selectedAssigneeUserIdDelegate: MutableState<String?>,
    private val memberOptions: List<TripSupplyMemberOption>,
    private val tripRepository: TripRepository?,
    private val editingSupplyDelegate: MutableState<TripSupplyPreview?>,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val resetCreateForm: (Boolean) -> Unit,
    private val showCreateFormDelegate: MutableState<Boolean>,
    private val suppliesDelegate: MutableState<List<TripSupplyPreview>?>,
    private val templatesDelegate: MutableState<List<TripSupplyTemplatePreview>>,
    private val savingSupplyDelegate: MutableState<Boolean>,
    private val errorMessageDelegate: MutableState<String?>,
    private val selectedTemplateIdDelegate: MutableState<String?>,
    private val isLoadingDelegate: MutableState<Boolean>,
    private val initialLoadErrorDelegate: MutableState<String?>
) : @Composable () -> Unit {
    /**
     * Reading the holders' values here, during composition, subscribes this content to them, so
     * any change to a field recomposes the form with the new value.
     */
    @Composable
    override fun invoke() {
        // These are snapshots for display only; the callbacks below go through the holders, not
        // these locals.
        val newSupplyName = newSupplyNameDelegate.value
        val newSupplyCategoryCode = newSupplyCategoryCodeDelegate.value
        val newSupplyQuantity = newSupplyQuantityDelegate.value
        val selectedAssigneeUserId = selectedAssigneeUserIdDelegate.value
        val isSavingSupply = savingSupplyDelegate.value
        // Keyed on the holder, so the same lambda instance survives recomposition and is rebuilt
        // only if a different holder object is passed in.
        val onSupplyNameChange: (String) -> Unit = remember(newSupplyNameDelegate) {
            { value: String ->
                newSupplyNameDelegate.value = value
            }
        }
        val onSupplyCategoryCodeChange: (String) -> Unit = remember(newSupplyCategoryCodeDelegate) {
            { value: String ->
                newSupplyCategoryCodeDelegate.value = value
            }
        }
        val onSupplyQuantityChange: (Int) -> Unit = remember(newSupplyQuantityDelegate) {
            { value: Int ->
                newSupplyQuantityDelegate.value = value
            }
        }
        val onAssignedUserIdChange: (String?) -> Unit = remember(selectedAssigneeUserIdDelegate) {
            { value: String? ->
                selectedAssigneeUserIdDelegate.value = value
            }
        }
        // The lambda captures holders rather than values, so a tap saves whatever the fields
        // contain at that moment, not what they held when it was remembered.
        val onSaveSupply: () -> Unit = remember(
            tripRepository,
            editingSupplyDelegate,
            newSupplyNameDelegate,
            scope,
            trip,
            newSupplyCategoryCodeDelegate,
            newSupplyQuantityDelegate,
            selectedAssigneeUserIdDelegate,
            resetCreateForm,
            showCreateFormDelegate,
            suppliesDelegate,
            templatesDelegate
        ) {
            {
                // Checks the live flag instead of the isSavingSupply snapshot, so the guard uses
                // the value at tap time rather than the one from the last composition.
                if (!savingSupplyDelegate.value) {
                    // The holders themselves are passed, so updateSupply can read the current
                    // inputs and write the edited supply, list, template, loading and error state
                    // back into them.
                    updateSupply(
                        repository = tripRepository,
                        coroutineScope = scope,
                        editingSupply = editingSupplyDelegate,
                        newSupplyName = newSupplyNameDelegate,
                        errorMessage = errorMessageDelegate,
                        isSavingSupply = savingSupplyDelegate,
                        trip = trip,
                        newSupplyCategoryCode = newSupplyCategoryCodeDelegate,
                        newSupplyQuantity = newSupplyQuantityDelegate,
                        selectedAssigneeUserId = selectedAssigneeUserIdDelegate,
                        resetCreateForm = resetCreateForm,
                        showCreateForm = showCreateFormDelegate,
                        supplies = suppliesDelegate,
                        templates = templatesDelegate,
                        selectedTemplateId = selectedTemplateIdDelegate,
                        isLoading = isLoadingDelegate,
                        initialLoadError = initialLoadErrorDelegate
                    )
                }
            }
        }
        // In edit mode closing is a no-op; remembered without keys, one instance is kept for the
        // composable's lifetime.
        val closeEditForm: () -> Unit = remember { { } }
        val onCancelEdit: () -> Unit = remember(editingSupplyDelegate, resetCreateForm) {
            {
                // Clearing the edited supply takes this form out of edit mode.
                editingSupplyDelegate.value = null
                // Runs after the supply is cleared, so the reset happens once edit mode is already
                // off.
                resetCreateForm(false)
            }
        }

        // The same form used for creating is reused here, without sheet chrome and with
        // edit-specific button and title text.
        TripSupplyCreateForm(
            newSupplyName = newSupplyName,
            onSupplyNameChange = onSupplyNameChange,
            newSupplyCategoryCode = newSupplyCategoryCode,
            onSupplyCategoryCodeChange = onSupplyCategoryCodeChange,
            newSupplyQuantity = newSupplyQuantity,
            onSupplyQuantityChange = onSupplyQuantityChange,
            selectedAssigneeUserId = selectedAssigneeUserId,
            onAssignedUserIdChange = onAssignedUserIdChange,
            memberOptions = memberOptions,
            isSavingSupply = isSavingSupply,
            submitCopy = "保存调整",
            includeSheetChrome = false,
            onSaveSupply = onSaveSupply,
            onCloseCreateForm = closeEditForm,
            onCancelEdit = onCancelEdit,
            titleCopy = "编辑物资"
        )
    }

}
