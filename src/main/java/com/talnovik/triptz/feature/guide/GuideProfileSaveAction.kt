/*
 * Saves a guide profile that was edited through separate form states. It first marks saving and
 * clears earlier messages and errors, then launches the repository update on the given scope. The
 * new profile is a copy of the active one: text fields are trimmed and numbers are parsed, and any
 * numeric field that fails to parse keeps its old value. On success it sets both messages and
 * calls onSaved, then onActivated. On failure it shows per-field errors when the mutation
 * exception carries them, and otherwise shows a general message.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun saveProfile(
    activeProfile: GuideProfileDetail,
    guideRepository: GuideRepository,
    scope: CoroutineScope,
    isSavingState: MutableState<Boolean>,
    displayNameState: MutableState<String>,
    slugState: MutableState<String>,
    bioState: MutableState<String>,
    rateState: MutableState<String>,
    currencyState: MutableState<String>,
    minHoursState: MutableState<String>,
    maxHoursState: MutableState<String>,
    leadTimeState: MutableState<String>,
    maxPartyState: MutableState<String>,
    selectedRegionCodesState: MutableState<List<String>>,
    selectedLanguageCodesState: MutableState<List<String>>,
    fieldErrorsState: MutableState<Map<String, String>>,
    successMessageState: MutableState<String>,
    saveMessageState: MutableState<String>,
    cancellationState: MutableState<String>,
    onSaved: () -> Unit,
    onActivated: () -> Unit,
) {
    // The reset runs synchronously before the coroutine starts, so the UI shows the saving state
    // and no stale errors or messages while the request is in flight.
    isSavingState.value = true
    saveMessageState.value = ""
    fieldErrorsState.value = emptyMap()
    successMessageState.value = ""
    val profile = activeProfile

    scope.launch {
        // For example, rate text "12.5" becomes 12.5, while "abc" keeps the current amount. The
        // currency is used exactly as typed, without trimming. The region and language lists
        // replace the old ones as a whole.
        guideRepository.updateProfile(
            profile = profile.copy(
                displayName = displayNameState.value.trim(),
                urlSlug = slugState.value.trim(),
                bio = bioState.value.trim(),
                baseRate = ContractMoney(
                    amount = rateState.value.toDoubleOrNull() ?: profile.baseRate.amount,
                    currency = currencyState.value,
                ),
                serviceScope = activeProfile.serviceScope.copy(
                    minHours = minHoursState.value.toIntOrNull() ?: activeProfile.serviceScope.minHours,
                    maxHours = maxHoursState.value.toIntOrNull() ?: activeProfile.serviceScope.maxHours,
                    leadTimeHours = leadTimeState.value.toIntOrNull()
                        ?: activeProfile.serviceScope.leadTimeHours,
                    maxPartySize = maxPartyState.value.toIntOrNull()
                        ?: activeProfile.serviceScope.maxPartySize,
                    regionCodes = selectedRegionCodesState.value,
                    languageCodes = selectedLanguageCodesState.value,
                    cancellationPolicy = cancellationState.value.trim(),
                ),
            ),
        ).fold(
            onSuccess = {
                isSavingState.value = false
                successMessageState.value = "Profile saved."
                saveMessageState.value = "Profile changes saved."
                onSaved()
                onActivated()
            },
            onFailure = { error ->
                isSavingState.value = false
                val mutation = error as? GuideProfileMutationException
                val errors = mutation?.error
                if (errors?.fieldErrors?.isNotEmpty() == true) {
                    // Field errors are stored only when the failure is a
                    // GuideProfileMutationException with a non-empty map. Any other error goes to
                    // the branch below, which uses the exception's message or a default text.
                    fieldErrorsState.value = errors.fieldErrors
                    saveMessageState.value = "Fix the highlighted fields before saving."
                } else {
                    saveMessageState.value = error.message ?: "Unable to save the profile."
                }
            },
        )
    }
}
