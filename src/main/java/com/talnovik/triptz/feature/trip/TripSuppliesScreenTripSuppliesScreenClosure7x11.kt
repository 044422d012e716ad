/*
 * Renders the supply creation form as a composable lambda object, with every field bound to a
 * MutableState supplied by the caller, so field reads during composition trigger recomposition and
 * edits write straight back. Both save actions call createSupply with the same arguments,
 * differing only in the trailing boolean: false for save and true for create another. Each save
 * first checks savingSupplyState and does nothing while it is true. Closing the form hides it and
 * then calls resetCreateForm(false).
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TripSuppliesScreenTripSuppliesScreenClosure7x11(
    private val newSupplyNameState: MutableState<String>,
    private val newSupplyCategoryCodeState: MutableState<String>,
    private val newSupplyQuantityState: MutableState<Int>,
    private val selectedAssigneeUserIdState: MutableState<String?>,
    private val memberOptions: List<TripSupplyMemberOption>,
    private val tripRepository: TripRepository?,
    private val scope: CoroutineScope,
    private val trip: TripSummary,
    private val allSuppliesForDisplay: List<TripSupplyPreview>,
    private val resetCreateForm: (Boolean) -> Unit,
    private val showCreateFormState: MutableState<Boolean>,
    private val editingSupplyState: MutableState<TripSupplyPreview?>,
    private val suppliesState: MutableState<List<TripSupplyPreview>?>,
    private val templatesState: MutableState<List<TripSupplyTemplatePreview>>,
    private val savingSupplyState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val selectedTemplateIdState: MutableState<String?>,
    private val isLoadingState: MutableState<Boolean>,
    private val initialLoadErrorState: MutableState<String?>,
) : @Composable () -> Unit {
    /**
     * Reading each state's value in this body is what lets Compose recompose the form when one of
     * those states changes.
     */
    @Composable
    override fun invoke() {
        // Each change callback replaces the whole state value, for example typing a character
        // stores the new full name string.
        TripSupplyCreateForm(
            newSupplyName = newSupplyNameState.value,
            onSupplyNameChange = { it: String -> newSupplyNameState.value = it },
            newSupplyCategoryCode = newSupplyCategoryCodeState.value,
            onSupplyCategoryCodeChange = { it: String -> newSupplyCategoryCodeState.value = it },
            newSupplyQuantity = newSupplyQuantityState.value,
            onSupplyQuantityChange = { it: Int -> newSupplyQuantityState.value = it },
            selectedAssigneeUserId = selectedAssigneeUserIdState.value,
            onAssignedUserIdChange = { it: String? -> selectedAssigneeUserIdState.value = it },
            memberOptions = memberOptions,
            isSavingSupply = savingSupplyState.value,
            onSaveSupply = {
                if (!savingSupplyState.value) {
                    // The guard reads savingSupplyState only at tap time. With savingSupplyState
                    // true, a tap is ignored rather than queued.
                    createSupply(
                        tripRepository,
                        scope,
                        errorMessageState,
                        newSupplyNameState,
                        newSupplyCategoryCodeState,
                        savingSupplyState,
                        trip,
                        allSuppliesForDisplay,
                        newSupplyQuantityState,
                        selectedAssigneeUserIdState,
                        resetCreateForm,
                        showCreateFormState,
                        editingSupplyState,
                        suppliesState,
                        templatesState,
                        selectedTemplateIdState,
                        isLoadingState,
                        initialLoadErrorState,
                        false
                    )
                }
            },
            onCreateAnotherSupply = {
                if (!savingSupplyState.value) {
                    // Keep this argument list in the same order as the save call above; the two
                    // differ only in the final true.
                    createSupply(
                        tripRepository,
                        scope,
                        errorMessageState,
                        newSupplyNameState,
                        newSupplyCategoryCodeState,
                        savingSupplyState,
                        trip,
                        allSuppliesForDisplay,
                        newSupplyQuantityState,
                        selectedAssigneeUserIdState,
                        resetCreateForm,
                        showCreateFormState,
                        editingSupplyState,
                        suppliesState,
                        templatesState,
                        selectedTemplateIdState,
                        isLoadingState,
                        initialLoadErrorState,
                        true
                    )
                }
            },
            onCloseCreateForm = {
                showCreateFormState.value = false
                resetCreateForm(false)
            }
        )
    }
}
