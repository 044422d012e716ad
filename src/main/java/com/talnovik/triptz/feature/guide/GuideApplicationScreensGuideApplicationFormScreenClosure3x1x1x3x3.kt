/*
 * Renders the third and last step of the guide application form as a section title followed by
 * four upload rows: avatar, identity proof, criminal record and portfolio. All data lives in
 * MutableState holders passed in by the caller, and this class both reads them and writes to them.
 * Every row's upload callback stores its target in one shared activeUploadDelegate. Remove
 * callbacks rewrite the matching file state directly. Per-field validation messages come from
 * fieldErrorsDelegate, and a general upload message from uploadErrorDelegate; each is shown under
 * the rows it concerns.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Card content for the third application step: avatar, identity, criminal record and portfolio uploads.
 */
internal class GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x3x3(
    private val avatarFileDelegate: MutableState<GuideFileReference?>,
    private val identityFilesDelegate: MutableState<List<GuideFileReference>>,
    private val criminalRecordFilesDelegate: MutableState<List<GuideFileReference>>,
    private val portfolioFilesDelegate: MutableState<List<GuideFileReference>>,
    private val uploadContractsDelegate: MutableState<List<GuideUploadContract>?>,
    private val activeUploadDelegate: MutableState<GuideApplicationUploadTarget?>,
    private val submitErrorDelegate: MutableState<String?>,
    private val fieldErrorsDelegate: MutableState<Map<String, String>>,
    private val uploadErrorDelegate: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Each delegate's value is read during composition, so a change to any of these states
     * recomposes this content. The rows and their error texts appear in the fixed order they are
     * called below.
     */
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // The "3/3" argument marks this as the third of three steps.
        GuideSectionTitleRow("证明材料", "头像、身份证明、无犯罪记录、作品样张", "3/3")
        val avatar = avatarFileDelegate.value
        val avatarSubtitle =
            if (avatar == null) {
                "上传公开展示头像"
            } else {
                "已上传公开展示头像"
            }
        val avatarFile = avatarFileDelegate.value
        // listOfNotNull gives an empty list when no avatar is set and a one-element list
        // otherwise, so the single-avatar slot can use the same list-based row as the multi-file
        // slots.
        val avatarFiles = listOfNotNull(avatarFile)
        // Only the avatar row takes image content types; the other three rows take document
        // content types.
        val avatarAcceptedContentTypes = GuideApplicationImageContentTypes
        val uploadContracts = uploadContractsDelegate.value
        // All four upload-target callbacks write to the same activeUploadDelegate, so the row
        // touched last becomes the only active upload target. The callback is remembered without
        // keys, so the same lambda instance is kept across recompositions.
        val onAvatarUploadTargetChange =
            remember {
                { it: GuideApplicationUploadTarget ->
                    activeUploadDelegate.value = it
                }
            }
        // The removed file argument is ignored and the whole slot is cleared, because the avatar
        // slot holds at most one file. Unlike the identity and criminal record rows, this does not
        // clear submitErrorDelegate.
        val onAvatarRemove =
            remember(avatarFileDelegate) {
                { _: GuideFileReference ->
                    avatarFileDelegate.value = null
                }
            }
        GuideApplicationUploadRow(
            title = "头像",
            subtitle = avatarSubtitle,
            uploadButtonTag = "guide-application-upload-avatar",
            simulateFixtureTag = "guide-application-upload-avatar-simulate",
            slot = "application-avatar",
            files = avatarFiles,
            acceptedContentTypes = avatarAcceptedContentTypes,
            uploadContracts = uploadContracts,
            onUploadTargetChange = onAvatarUploadTargetChange,
            onRemove = onAvatarRemove,
        )
        val identitySubtitle = identityFilesDelegate.value.toGuideUploadSubtitle("上传身份证明")
        val identityFiles = identityFilesDelegate.value
        val identityAcceptedContentTypes = GuideApplicationDocumentContentTypes
        val uploadContracts_1 = uploadContractsDelegate.value
        val onIdentityUploadTargetChange =
            remember {
                { it: GuideApplicationUploadTarget ->
                    activeUploadDelegate.value = it
                }
            }
        // Removal rebuilds the list without the entries that share the removed file's fileId, so
        // every entry with that id goes, not only the first.
        val onIdentityRemove =
            remember(identityFilesDelegate) {
                { file: GuideFileReference ->
                    identityFilesDelegate.value =
                        identityFilesDelegate.value.filter {
                            // Example: with files [A(id 1), B(id 2)], removing B leaves [A].
                            // Removing a file whose id is absent leaves the list unchanged.
                            it.fileId != file.fileId
                        }
                    // Editing the identity files clears any earlier submit error, so an outdated
                    // message does not stay on screen after the user changes the files.
                    submitErrorDelegate.value = null
                }
            }
        GuideApplicationUploadRow(
            title = "身份证明",
            subtitle = identitySubtitle,
            uploadButtonTag = "guide-application-upload-identity",
            simulateFixtureTag = "guide-application-upload-identity-simulate",
            slot = "application-identity-document",
            files = identityFiles,
            acceptedContentTypes = identityAcceptedContentTypes,
            uploadContracts = uploadContracts_1,
            onUploadTargetChange = onIdentityUploadTargetChange,
            onRemove = onIdentityRemove,
        )
        // Looks up the "identityFiles" key. When the key is missing the lookup returns null and no
        // error text is composed under the identity row.
        val identityError = fieldErrorsDelegate.value["identityFiles"]
        if (identityError != null) {
            Text(
                text = identityError,
                color = TriptzColors.Like,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
            )
        }
        val criminalRecordSubtitle = criminalRecordFilesDelegate.value.toGuideUploadSubtitle("上传无犯罪记录证明")
        val criminalRecordFiles = criminalRecordFilesDelegate.value
        val criminalRecordAcceptedContentTypes = GuideApplicationDocumentContentTypes
        val uploadContracts_2 = uploadContractsDelegate.value
        val onCriminalRecordUploadTargetChange =
            remember {
                { it: GuideApplicationUploadTarget ->
                    activeUploadDelegate.value = it
                }
            }
        // Uses the same fileId filter and submit-error clearing as the identity row, applied to
        // the criminal record list.
        val onCriminalRecordRemove =
            remember(criminalRecordFilesDelegate) {
                { file: GuideFileReference ->
                    criminalRecordFilesDelegate.value =
                        criminalRecordFilesDelegate.value.filter {
                            it.fileId != file.fileId
                        }
                    submitErrorDelegate.value = null
                }
            }
        GuideApplicationUploadRow(
            title = "无犯罪记录证明",
            subtitle = criminalRecordSubtitle,
            uploadButtonTag = "guide-application-upload-criminal-record",
            simulateFixtureTag = "guide-application-upload-criminal-record-simulate",
            slot = "application-criminal-record-document",
            files = criminalRecordFiles,
            acceptedContentTypes = criminalRecordAcceptedContentTypes,
            uploadContracts = uploadContracts_2,
            onUploadTargetChange = onCriminalRecordUploadTargetChange,
            onRemove = onCriminalRecordRemove,
        )
        // Uses the "criminalRecordFiles" key. This row's message is drawn directly below the
        // criminal record upload row.
        val criminalError = fieldErrorsDelegate.value["criminalRecordFiles"]
        if (criminalError != null) {
            Text(
                text = criminalError,
                color = TriptzColors.Like,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
            )
        }
        val portfolioSubtitle = portfolioFilesDelegate.value.toGuideUploadSubtitle("上传作品样张")
        val portfolioFiles = portfolioFilesDelegate.value
        val portfolioAcceptedContentTypes = GuideApplicationDocumentContentTypes
        val uploadContracts_3 = uploadContractsDelegate.value
        val onPortfolioUploadTargetChange =
            remember {
                { it: GuideApplicationUploadTarget ->
                    activeUploadDelegate.value = it
                }
            }
        // Removes portfolio files by fileId like the other lists, but leaves submitErrorDelegate
        // untouched. No field error is looked up for the portfolio row either.
        val onPortfolioRemove =
            remember(portfolioFilesDelegate) {
                { file: GuideFileReference ->
                    portfolioFilesDelegate.value =
                        portfolioFilesDelegate.value.filter {
                            it.fileId != file.fileId
                        }
                }
            }
        GuideApplicationUploadRow(
            title = "作品样张",
            subtitle = portfolioSubtitle,
            uploadButtonTag = "guide-application-upload-portfolio",
            simulateFixtureTag = "guide-application-upload-portfolio-simulate",
            slot = "application-portfolio",
            files = portfolioFiles,
            acceptedContentTypes = portfolioAcceptedContentTypes,
            uploadContracts = uploadContracts_3,
            onUploadTargetChange = onPortfolioUploadTargetChange,
            onRemove = onPortfolioRemove,
        )
        // Null, empty and whitespace-only messages are all skipped. Inside the branch, the elvis
        // fallback only satisfies Text's non-null String parameter.
        if (!uploadErrorDelegate.value.isNullOrBlank()) {
            Text(
                text = uploadErrorDelegate.value ?: "",
                color = TriptzColors.Like,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
