/*
 * Builds the body of the guide application form as a composable that runs inside a ColumnScope. It
 * stacks cards for basic details, a fixed informational section, region and language choice, file
 * uploads, an optional submit error, and finally the submit button. Every card gets the shared
 * MutableState holders rather than plain values, so edits made inside one card are seen by the
 * other cards and by the submit action. The submit and field error holders go to each editable
 * card and to submitApplication, so both the cards and the submission path can read or write them.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talnovik.triptz.feature.region.RegionRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns every holder; this class only reads and forwards them, so rebuilding it with the
 * same holders keeps whatever the form already contains.
 */
internal class GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3(
    private val displayNameState: MutableState<String>,
    private val bioState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val selectedRegionCodesState: MutableState<List<String>>,
    private val selectedLanguageCodesState: MutableState<List<String>>,
    private val identityFilesState: MutableState<List<GuideFileReference>>,
    private val criminalRecordFilesState: MutableState<List<GuideFileReference>>,
    private val guideRepository: GuideRepository,
    private val scope: CoroutineScope,
    private val avatarFileState: MutableState<GuideFileReference?>,
    private val portfolioFilesState: MutableState<List<GuideFileReference>>,
    private val onSubmitted: (GuideApplicationPreview) -> Unit,
    private val submitErrorState: MutableState<String?>,
    private val fieldErrorsState: MutableState<Map<String, String>>,
    private val regionRepository: RegionRepository,
    private val selectedRegionDisplayNamesState: MutableState<Map<String, String>>,
    private val languageOptionsState: MutableState<List<GuideSupportOption>>,
    private val uploadContractsState: MutableState<List<GuideUploadContract>?>,
    private val activeUploadState: MutableState<GuideApplicationUploadTarget?>,
    private val uploadErrorState: MutableState<String?>,
    private val isSubmittingState: MutableState<Boolean>,
    private val submitFeedbackState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Basic details card: the inner closure is built from the name, bio and phone holders plus
        // both error holders, then called with the card content's receiver.
        GuideSurfaceCard(
            content = { GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x1(
                displayNameState,
                bioState,
                phoneState,
                submitErrorState,
                fieldErrorsState,
            )(this) },
        )
        // Static content that takes no state, supplied by a shared singleton lambda.
        GuideSurfaceCard(
            content = ComposableSingletons.lambda5,
        )
        // Region and language card; unlike the other cards, its closure is invoked through with,
        // with itself as receiver, and it also receives the region repository along with the
        // region display-name and language-option holders.
        GuideSurfaceCard(
            content = { with(GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x2(
                regionRepository,
                selectedRegionCodesState,
                selectedRegionDisplayNamesState,
                selectedLanguageCodesState,
                submitErrorState,
                fieldErrorsState,
                languageOptionsState,
            )) { invoke() } },
        )
        // Upload card receives all four file holders together with the upload contracts, the
        // active upload target and its own upload error holder, which is kept apart from the
        // submit error.
        GuideSurfaceCard(
            content = { GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x3(
                avatarFileState,
                identityFilesState,
                criminalRecordFilesState,
                portfolioFilesState,
                uploadContractsState,
                activeUploadState,
                submitErrorState,
                fieldErrorsState,
                uploadErrorState,
            )(this) },
        )
        // Shown only when the message is non-null and has non-whitespace text, so both null and "
        // " hide this card.
        if (!submitErrorState.value.isNullOrBlank()) {
            GuideSurfaceCard(
                content = { GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x4(submitErrorState)(this) },
            )
        }
        // Switches to the in-progress label while isSubmittingState is true and back once it is
        // false, recomposing the button each time.
        val label = if (isSubmittingState.value) "提交中" else "提交申请"
        // The submit action is rebuilt only when one of the form inputs or its dependencies change.
        val submitAction: () -> Unit = remember(
            displayNameState,
            bioState,
            phoneState,
            selectedRegionCodesState,
            selectedLanguageCodesState,
            identityFilesState,
            criminalRecordFilesState,
            guideRepository,
            scope,
            avatarFileState,
            portfolioFilesState,
            onSubmitted,
        ) {
            {
                // The remember keys are the holder objects, not their values, so typing does not
                // rebuild this lambda. Because the holders themselves are passed,
                // submitApplication reads whatever the fields contain at the moment of the click.
                submitApplication(
                    guideRepository = guideRepository,
                    scope = scope,
                    isSubmittingState = isSubmittingState,
                    displayNameState = displayNameState,
                    bioState = bioState,
                    phoneState = phoneState,
                    selectedRegionCodesState = selectedRegionCodesState,
                    selectedLanguageCodesState = selectedLanguageCodesState,
                    identityFilesState = identityFilesState,
                    criminalRecordFilesState = criminalRecordFilesState,
                    fieldErrorsState = fieldErrorsState,
                    submitFeedbackState = submitFeedbackState,
                    submitErrorState = submitErrorState,
                    avatarFileState = avatarFileState,
                    portfolioFilesState = portfolioFilesState,
                    onSubmitted = onSubmitted,
                )
            }
        }
        // The test tag lets UI tests find the button. It is shown in every state, including while
        // a submission is in progress.
        GuidePrimaryButton(
            onClick = submitAction,
            modifier = Modifier.fillMaxWidth(),
            text = label,
            testTag = "guide-application-submit",
        )
    }
}
