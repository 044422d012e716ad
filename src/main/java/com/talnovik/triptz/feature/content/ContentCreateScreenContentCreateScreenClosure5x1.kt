/*
 * Renders the body of the content create and edit screen as an object that can be passed wherever
 * a composable content lambda is expected. The caller owns nearly all screen state and passes it
 * in as MutableState holders. Reading them here drives recomposition, and the click handlers write
 * straight back to them. invoke builds a back callback and two submit callbacks and gives them to
 * ContentCreateTopBar, then lays out a scrolling column. The column holds edit-mode loading and
 * error banners, a local draft banner, the image grid, an inline message, the title and body
 * editor, and the metadata row. In the metadata row, a blank region name, a null category or a
 * null topic shows as "未设置", and category, topic and visibility clicks set activeSheet while
 * region sets showRegionPicker.
 */
package com.talnovik.triptz.feature.content

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.feature.region.OpenAdministrativeRegionOption
import com.talnovik.triptz.feature.region.toAdministrativeRegionFullName
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope

/**
 * hasUnsavedChanges and onBack are plain values fixed for this instance. Every other property
 * except the repository, scope, context, contentId and imageLauncher is a shared state holder. A
 * non-null contentId means an existing item is being edited, which turns on the loading and error
 * banners and the editorDirty marking.
 */
internal class ContentCreateScreenContentCreateScreenClosure5x1(
    private val hasUnsavedChanges: Boolean,
    private val onBack: () -> Unit,
    private val editorReady: MutableState<Boolean>,
    private val contentRepository: ContentRepository,
    private val scope: CoroutineScope,
    private val context: Context,
    private val contentId: String?,
    private val isSubmitting: MutableState<Boolean>,
    private val showDiscardConfirm: MutableState<Boolean>,
    private val title: MutableState<String>,
    private val body: MutableState<String>,
    private val inlineMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val selectedImages: MutableState<List<Uri>>,
    private val uploadedImageMap: MutableState<Map<Uri, CmsContentAssetUploadResult>>,
    private val coverFileId: MutableState<String?>,
    private val selectedTopic: MutableState<OpenCmsTopicListItem?>,
    private val topicSelectionChanged: MutableState<Boolean>,
    private val originalTopicIds: MutableState<List<String>>,
    private val summary: MutableState<String>,
    private val selectedCategory: MutableState<OpenCmsCategoryNode?>,
    private val selectedRegionPath: MutableState<List<OpenAdministrativeRegionOption>>,
    private val selectedVisibility: MutableState<ContentVisibilityOption>,
    private val originalTagIds: MutableState<List<String>>,
    private val imageLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val editorDirty: MutableState<Boolean>,
    private val editorLoading: MutableState<Boolean>,
    private val editorError: MutableState<String?>,
    private val hasLocalDraft: MutableState<Boolean>,
    private val activeSheet: MutableState<ContentMetaSheet?>,
    private val showRegionPicker: MutableState<Boolean>
) : @Composable () -> Unit {

    // Called on each recomposition of the caller. All state is read through the holders, so it
    // needs no local state of its own beyond the remembered callbacks.
    @Composable
    override fun invoke() {
        // Keyed on hasUnsavedChanges and onBack, so the back lambda is rebuilt when either
        // changes. The isSubmitting and showDiscardConfirm holders are captured by reference, and
        // attemptBack reads their current values at call time.
        val actualRequestBack = remember(hasUnsavedChanges, onBack) {
            {
                attemptBack(hasUnsavedChanges, onBack, isSubmitting, showDiscardConfirm)
            }
        }
        // Publishing needs a non-blank title, a non-blank body and a ready editor. For example, a
        // title of "  " with any body gives false.
        val canPublish = this.title.value.isNotBlank() && this.body.value.isNotBlank() && this.editorReady.value
        // Read once here so the top bar gets a plain Boolean, and this scope recomposes when
        // submission starts or ends.
        val currentSubmitting = this.isSubmitting.value
        
        // Keyed on the editorReady holder itself, not its value, together with repository, scope,
        // context and contentId. The remaining holders are captured by reference, so submitContent
        // sees their latest values without the lambda being rebuilt. This variant passes
        // submitAfterSave = false.
        val baseSubmit = remember(editorReady, contentRepository, scope, context, contentId) {
            {
                submitContent(
                    repository = contentRepository,
                    scope = scope,
                    isSubmitting = isSubmitting,
                    editorReady = editorReady,
                    inlineMessage = inlineMessage,
                    successMessage = successMessage,
                    contentId = contentId,
                    selectedImages = selectedImages,
                    context = context,
                    uploadedImageMap = uploadedImageMap,
                    coverFileId = coverFileId,
                    selectedTopic = selectedTopic,
                    topicSelectionChanged = topicSelectionChanged,
                    originalTopicIds = originalTopicIds,
                    title = title,
                    body = body,
                    summary = summary,
                    selectedCategory = selectedCategory,
                    selectedRegionPath = selectedRegionPath,
                    selectedVisibility = selectedVisibility,
                    originalTagIds = originalTagIds,
                    submitAfterSave = false
                )
            }
        }
        // Same argument list as baseSubmit except submitAfterSave = true. Any parameter added to
        // submitContent has to be passed in both places.
        val baseSubmitAfterSave = remember(editorReady, contentRepository, scope, context, contentId) {
            {
                submitContent(
                    repository = contentRepository,
                    scope = scope,
                    isSubmitting = isSubmitting,
                    editorReady = editorReady,
                    inlineMessage = inlineMessage,
                    successMessage = successMessage,
                    contentId = contentId,
                    selectedImages = selectedImages,
                    context = context,
                    uploadedImageMap = uploadedImageMap,
                    coverFileId = coverFileId,
                    selectedTopic = selectedTopic,
                    topicSelectionChanged = topicSelectionChanged,
                    originalTopicIds = originalTopicIds,
                    title = title,
                    body = body,
                    summary = summary,
                    selectedCategory = selectedCategory,
                    selectedRegionPath = selectedRegionPath,
                    selectedVisibility = selectedVisibility,
                    originalTagIds = originalTagIds,
                    submitAfterSave = true
                )
            }
        }

        // The top bar only receives snapshots and callbacks, so its enabled state depends on
        // canPublish and currentSubmitting computed above.
        ContentCreateTopBar(
            requestBack = actualRequestBack,
            canPublish = canPublish,
            isSubmitting = currentSubmitting,
            submit = baseSubmit,
            submitAfterSave = baseSubmitAfterSave
        )

        // The whole form scrolls as one column, with 24dp of bottom padding after the last
        // section.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 24.dp)
        ) {
            // 编辑加载进度条
            if (contentId != null && editorLoading.value) {
                // Shown only in edit mode while editorLoading is true. It disappears as soon as
                // loading ends, and the error banner below can then take its place.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TriptzColors.brandGreenTint)
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .testTag("content-edit-loading"),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = TriptzColors.brandGreen,
                        strokeWidth = 2.dp
                    )
                    Text(
                        text = "正在加载内容",
                        color = TriptzColors.brandGreenDark,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // 编辑加载错误提示
            if (contentId != null && !editorLoading.value && editorError.value != null) {
                // Shown only in edit mode after loading has finished and an error is set. Reading
                // MutableState.value again is not smart-cast to non-null, so the elvis supplies a
                // String.
                Text(
                    text = editorError.value ?: "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TriptzColors.brandGreenTint)
                        .padding(horizontal = 16.dp, vertical = 12.dp)
                        .testTag("content-edit-error"),
                    color = TriptzColors.textSecondary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // 本地草稿提示条
            if (hasLocalDraft.value) {
                // Appears whenever hasLocalDraft is true, in both create and edit mode. The
                // restore and ignore actions below are the only ways this composable clears it.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(TriptzColors.brandGreenTint)
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .testTag("content-create-draft-banner"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the message take the leftover width, which pushes the two
                    // actions to the end of the row.
                    Text(
                        text = "检测到您有未保存的最近草稿",
                        modifier = Modifier.weight(1f),
                        color = TriptzColors.brandGreenDark,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The clip is applied before clickable so the ripple follows the 4dp rounded
                    // corners. The padding after clickable enlarges the touch area.
                    Text(
                        text = "恢复",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .clickable {
                                // Only the title, body, images, category and topic holders are
                                // passed, plus the hasLocalDraft flag. Summary, region and
                                // visibility are not handed to restoreLocalDraft.
                                restoreLocalDraft(context, title, body, selectedImages, selectedCategory, selectedTopic, hasLocalDraft)
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("content-create-draft-restore"),
                        color = TriptzColors.brandGreen,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Keeps 8dp between the two text actions so their touch areas stay apart.
                    Spacer(Modifier.size(8.dp))
                    Text(
                        text = "忽略",
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .clickable {
                                // Receives only the context and the flag, so it cannot change any
                                // form field.
                                ignoreLocalDraft(context, hasLocalDraft)
                            }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                            .testTag("content-create-draft-ignore"),
                        color = TriptzColors.textTertiary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            ContentImageGrid(
                selectedImages = selectedImages.value,
                onAddClick = { imageLauncher.launch("image/*") },
                onRemoveImage = { index ->
                    val removingUri = selectedImages.value[index]
                    selectedImages.value =
                        selectedImages.value.filterIndexed { currentIndex, _ -> currentIndex != index }
                    uploadedImageMap.value = uploadedImageMap.value - removingUri
                    if (contentId != null) {
                        // Only edit mode tracks editorDirty. In create mode, removing an image
                        // does not set it.
                        editorDirty.value = true
                    }
                }
            )

            // The safe call followed by == true treats a null message as hidden, and so are empty
            // and whitespace-only messages.
            if (inlineMessage.value?.isNotBlank() == true) {
                Text(
                    text = inlineMessage.value ?: "",
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .testTag("content-create-message"),
                    color = TriptzColors.danger,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // Each change writes the holder first, then marks editorDirty in edit mode only, the
            // same rule the image removal follows. Typing in create mode leaves editorDirty
            // untouched.
            ContentEditorSection(
                title = title.value,
                onTitleChanged = {
                    title.value = it
                    if (contentId != null) editorDirty.value = true
                },
                body = body.value,
                onBodyChanged = {
                    body.value = it
                    if (contentId != null) editorDirty.value = true
                }
            )

            // 结构化元数据区
            ContentCreateMetaSection(
                categoryName = selectedCategory.value?.name ?: "未设置",
                topicName = selectedTopic.value?.name ?: "未设置",
                regionName = selectedRegionPath.value.toAdministrativeRegionFullName()
                    .takeIf { it.isNotBlank() } ?: "未设置",
                visibilityLabel = selectedVisibility.value.label,
                onCategoryClick = { activeSheet.value = ContentMetaSheet.Category },
                onTopicClick = { activeSheet.value = ContentMetaSheet.Topic },
                onRegionClick = { showRegionPicker.value = true },
                onVisibilityClick = { activeSheet.value = ContentMetaSheet.Visibility }
            )
        }
    }
}
