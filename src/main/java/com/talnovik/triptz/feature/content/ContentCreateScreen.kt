/*
 * Builds the screen for writing a new post. Every field lives in a state holder created here and
 * passed to the editor body, the option dialogs, the region picker and the discard dialog. Images
 * are picked through the system multiple-content picker and kept as uris. submitContent uploads
 * them, builds one CreateMyCmsContentRequest and creates or updates the post, and the resulting
 * success message clears the local draft and leaves the screen. Leaving with unsaved text or
 * images goes through attemptBack, whose dialog can store title, body, images, category and topic
 * as one JSON draft in shared preferences.
 */
package com.talnovik.triptz.feature.content

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.region.AdministrativeRegionPickerSheet
import com.talnovik.triptz.feature.region.OpenAdministrativeRegionOption
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.region.toAdministrativeRegionFullName
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.component.ScreenScaffold
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Writes a new UGC post: title, body, images, category, topic, region and visibility. */
@Composable
fun ContentCreateScreen(
    contentRepository: ContentRepository,
    regionRepository: RegionRepository,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true; submitContent does nothing while it is false.
    val editorReady = remember { mutableStateOf(true) }
    // Set before the save coroutine starts and reset in its finally block; it blocks back
    // navigation and a second submit.
    val isSubmitting = remember { mutableStateOf(false) }
    val showDiscardConfirm = remember { mutableStateOf(false) }
    val title = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val inlineMessage = remember { mutableStateOf<String?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val selectedImages = remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Upload results per picked uri, handed to the upload step together with the selected images.
    val uploadedImageMap = remember { mutableStateOf<Map<Uri, CmsContentAssetUploadResult>>(emptyMap()) }
    val coverFileId = remember { mutableStateOf<String?>(null) }
    val selectedTopic = remember { mutableStateOf<OpenCmsTopicListItem?>(null) }
    // Marks an explicit topic pick, so an edit sends the new topic and not originalTopicIds.
    val topicSelectionChanged = remember { mutableStateOf(false) }
    val originalTopicIds = remember { mutableStateOf<List<String>>(emptyList()) }
    val summary = remember { mutableStateOf("") }
    val selectedCategory = remember { mutableStateOf<OpenCmsCategoryNode?>(null) }
    val selectedRegionPath = remember { mutableStateOf<List<OpenAdministrativeRegionOption>>(emptyList()) }
    // The first option, public, is the default.
    val selectedVisibility = remember { mutableStateOf(ContentVisibilityOptions.first()) }
    val originalTagIds = remember { mutableStateOf<List<String>>(emptyList()) }
    val editorDirty = remember { mutableStateOf(false) }
    val editorLoading = remember { mutableStateOf(false) }
    val editorError = remember { mutableStateOf<String?>(null) }
    // Read once on first composition; restoring or ignoring the draft sets it false.
    val hasLocalDraft = remember { mutableStateOf(readLocalDraft(context) != null) }
    // Which option dialog is open; null shows none.
    val activeSheet = remember { mutableStateOf<ContentMetaSheet?>(null) }
    val showRegionPicker = remember { mutableStateOf(false) }
    // New picks are appended, duplicates removed and the list cut at nine: with 7 selected and 4
    // picked, one of them already selected, distinct gives 10 and only the first 9 are kept, in
    // pick order.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        selectedImages.value = (selectedImages.value + uris).distinct().take(MaxContentImages)
    }

    // Only title, body and images count; a category, topic or region alone leaves without asking.
    val hasUnsavedChanges = title.value.isNotBlank() || body.value.isNotBlank() || selectedImages.value.isNotEmpty()
    // System back follows the same rule as the top bar's back button.
    BackHandler { attemptBack(hasUnsavedChanges, onBack, isSubmitting, showDiscardConfirm) }

    // A saved post leaves the screen; its local draft is no longer needed.
    LaunchedEffect(successMessage.value) {
        // The first composition sees null, so nothing happens until a save succeeds.
        if (successMessage.value != null) {
            clearLocalDraft(context)
            onBack()
        }
    }

    ScreenScaffold(containerColor = TriptzColors.backgroundPrimary) {
        Column(modifier = Modifier.fillMaxSize().testTag("content-create-screen")) {
            // ContentCreateScreenContentCreateScreenClosure5x1 receives every state holder of this
            // screen, so its changes reach the dialogs and sheets below; the value it returns is
            // invoked immediately.
            ContentCreateScreenContentCreateScreenClosure5x1(
                hasUnsavedChanges,
                onBack,
                editorReady,
                contentRepository,
                scope,
                context,
                null,
                isSubmitting,
                showDiscardConfirm,
                title,
                body,
                inlineMessage,
                successMessage,
                selectedImages,
                uploadedImageMap,
                coverFileId,
                selectedTopic,
                topicSelectionChanged,
                originalTopicIds,
                summary,
                selectedCategory,
                selectedRegionPath,
                selectedVisibility,
                originalTagIds,
                imageLauncher,
                editorDirty,
                editorLoading,
                editorError,
                hasLocalDraft,
                activeSheet,
                showRegionPicker,
            )()
        }
    }

    // Each branch's remember and LaunchedEffect exist only while that branch shows, so reopening a
    // dialog loads its options again.
    when (activeSheet.value) {
        ContentMetaSheet.Category -> {
            val nodes = remember { mutableStateOf<List<OpenCmsCategoryNode>>(emptyList()) }
            LaunchedEffect(Unit) {
                // Only two levels are listed, each root followed by its direct children: roots A
                // (children A1, A2) and B give A, A1, A2, B. A failed load leaves the dialog with
                // no options.
                runCatching { contentRepository.getOpenCmsCategoryTree() }.onSuccess { tree ->
                    nodes.value = tree.flatMap { listOf(it) + it.children }
                }
            }
            ContentOptionDialog(
                title = "选择分类",
                options = nodes.value.map { it.name to it.id },
                onSelect = { index -> selectedCategory.value = nodes.value[index] },
                onDismiss = { activeSheet.value = null },
            )
        }
        ContentMetaSheet.Topic -> {
            val topics = remember { mutableStateOf<List<OpenCmsTopicListItem>>(emptyList()) }
            LaunchedEffect(Unit) {
                runCatching { contentRepository.getOpenCmsTopics() }.onSuccess { topics.value = it.items }
            }
            ContentOptionDialog(
                title = "选择话题",
                options = topics.value.map { "#${it.name}" to it.id },
                onSelect = { index ->
                    selectedTopic.value = topics.value[index]
                    topicSelectionChanged.value = true
                },
                onDismiss = { activeSheet.value = null },
            )
        }
        ContentMetaSheet.Visibility -> ContentOptionDialog(
            title = "谁可以看",
            options = ContentVisibilityOptions.map { "${it.label}：${it.detail}" to it.value.toString() },
            onSelect = { index -> selectedVisibility.value = ContentVisibilityOptions[index] },
            onDismiss = { activeSheet.value = null },
        )
        null -> Unit
    }

    if (showRegionPicker.value) {
        // The region code shown as selected is the last entry of the stored path, which is also
        // what submitContent sends.
        AdministrativeRegionPickerSheet(
            selectedRegionCode = selectedRegionPath.value.lastOrNull()?.code,
            selectedRegionFullName = selectedRegionPath.value.toAdministrativeRegionFullName(),
            optionAccessibilityPrefix = "content-region",
            loadOptions = { parentCode, keyword, level ->
                regionRepository.getOpenRegionOptions(parentCode, keyword, level)
            },
            loadDiscoveryOptions = { keyword -> regionRepository.getOpenRegionDiscoveryOptions(keyword) },
            loadPopularOptions = { regionRepository.getOpenPopularRegions() },
            onSelect = { path -> selectedRegionPath.value = path },
            onDismiss = { showRegionPicker.value = false },
        )
    }

    // The confirm button saves a draft and leaves; the dismiss button leaves without writing, so
    // an earlier stored draft stays; tapping outside only closes the dialog.
    if (showDiscardConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirm.value = false },
            title = { Text("退出编辑？") },
            text = { Text("保存为草稿后，下次进入可以继续编辑。") },
            confirmButton = {
                TextButton(onClick = {
                    saveLocalDraft(context, title.value, body.value, selectedImages.value, selectedCategory.value, selectedTopic.value)
                    showDiscardConfirm.value = false
                    onBack()
                }) { Text("存草稿并退出") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showDiscardConfirm.value = false
                    onBack()
                }) { Text("放弃") }
            },
        )
    }
}

/**
 * Limits both the picker result and the grid's add tile.
 */
private const val MaxContentImages = 9

/**
 * The value goes to the request; label and detail are shown in the visibility dialog.
 */
internal val ContentVisibilityOptions = listOf(
    ContentVisibilityOption(1, "公开", "所有人可见"),
    ContentVisibilityOption(2, "私密", "仅自己可见"),
)

/** Leaves at once unless there is something to lose; nothing leaves while a save is running. */
internal fun attemptBack(
    hasUnsavedChanges: Boolean,
    onBack: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    showDiscardConfirm: MutableState<Boolean>,
) {
    // While a save runs, back is ignored entirely, with no dialog.
    if (isSubmitting.value) return
    if (hasUnsavedChanges) {
        showDiscardConfirm.value = true
    } else {
        onBack()
    }
}

/**
 * Uploads the images not uploaded yet, then creates the post (or saves [contentId]); with
 * [submitAfterSave] it goes to review, else it stays a draft.
 */
internal fun submitContent(
    repository: ContentRepository,
    scope: CoroutineScope,
    isSubmitting: MutableState<Boolean>,
    editorReady: MutableState<Boolean>,
    inlineMessage: MutableState<String?>,
    successMessage: MutableState<String?>,
    contentId: String?,
    selectedImages: MutableState<List<Uri>>,
    context: Context,
    uploadedImageMap: MutableState<Map<Uri, CmsContentAssetUploadResult>>,
    coverFileId: MutableState<String?>,
    selectedTopic: MutableState<OpenCmsTopicListItem?>,
    topicSelectionChanged: MutableState<Boolean>,
    originalTopicIds: MutableState<List<String>>,
    title: MutableState<String>,
    body: MutableState<String>,
    summary: MutableState<String>,
    selectedCategory: MutableState<OpenCmsCategoryNode?>,
    selectedRegionPath: MutableState<List<OpenAdministrativeRegionOption>>,
    selectedVisibility: MutableState<ContentVisibilityOption>,
    originalTagIds: MutableState<List<String>>,
    submitAfterSave: Boolean,
) {
    // Both guards return before any state changes, so a repeated tap while saving does nothing.
    if (!editorReady.value || isSubmitting.value) return
    val titleText = title.value.trim()
    val bodyText = body.value.trim()
    // Both texts are trimmed first, so a title of only spaces counts as empty and shows the
    // message.
    if (titleText.isEmpty() || bodyText.isEmpty()) {
        inlineMessage.value = "请填写标题和正文"
        return
    }
    // Set before launching, so a second tap in the same frame already hits the guard above.
    isSubmitting.value = true
    inlineMessage.value = null
    scope.launch {
        try {
            // coroutineScope makes a failed upload surface here as an exception, which the catch
            // blocks below turn into a message.
            val uploaded = coroutineScope {
                // ContentCreateScreenContentCreateScreenSubmitContentUploadedImagesClosure1x1x1
                // gets the selected images, context, upload map and repository and is run in this
                // scope; its results supply the cover and asset file ids.
                ContentCreateScreenContentCreateScreenSubmitContentUploadedImagesClosure1x1x1(
                    selectedImages,
                    context,
                    uploadedImageMap,
                    repository,
                )(this)
            }
            // The first image is the cover.
            coverFileId.value = uploaded.firstOrNull()?.fileId
            // An edit keeps the topics it had unless the user picked another one.
            val topicIds = if (contentId != null && !topicSelectionChanged.value) {
                // Editing with original topics t1 and t2 and no new pick sends both; picking t3
                // sends only t3.
                originalTopicIds.value
            } else {
                // A new post sends at most one topic, or none if nothing was picked.
                listOfNotNull(selectedTopic.value?.id)
            }
            // A blank summary becomes null; tag ids are always the original ones; asset ids follow
            // the upload order.
            val request = CreateMyCmsContentRequest(
                title = titleText,
                bodyText = bodyText,
                summary = summary.value.trim().ifEmpty { null },
                coverFileId = coverFileId.value,
                categoryId = selectedCategory.value?.id,
                regionCode = selectedRegionPath.value.lastOrNull()?.code,
                visibility = selectedVisibility.value.value,
                submitReview = submitAfterSave,
                tagIds = originalTagIds.value,
                topicIds = topicIds,
                assetFileIds = uploaded.map { it.fileId },
            )
            // A null contentId creates a post; any other value updates that post with the same
            // request.
            if (contentId == null) {
                repository.createMyCmsContent(request)
            } else {
                repository.updateMyCmsContent(contentId, request)
            }
            // Setting the message triggers the effect that clears the local draft and leaves the
            // screen.
            successMessage.value = if (submitAfterSave) "已提交审核" else "已保存"
        } catch (error: CancellationException) {
            // Rethrown so a cancelled save ends quietly rather than showing a failure message.
            throw error
        } catch (error: ContentImageUploadException) {
            // Names the image by its reported index and adds the cause's message, or a default
            // when there is no cause.
            inlineMessage.value = "第${error.imageIndex}张图片上传失败：" +
                (error.cause?.toUserMessage("请稍后再试") ?: "请稍后再试")
        } catch (error: Throwable) {
            inlineMessage.value = error.toUserMessage("保存失败，请稍后再试")
        } finally {
            // Runs on success, failure and cancellation, so the buttons always become usable
            // again.
            isSubmitting.value = false
        }
    }
}

/**
 * Top bar with back, save-draft and publish; both actions share one enabled rule.
 */
@Composable
internal fun ContentCreateTopBar(
    requestBack: () -> Unit,
    canPublish: Boolean,
    isSubmitting: Boolean,
    submit: () -> Unit,
    submitAfterSave: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = requestBack, modifier = Modifier.testTag("content-create-back")) {
            TriptzBrandIcon(TriptzBrandIcons.Back, "返回", tint = TriptzColors.textPrimary)
        }
        Text(
            "发布内容",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = TriptzColors.textPrimary,
        )
        // Wired to the action without review, which keeps the post as a draft.
        TextButton(
            onClick = submit,
            enabled = canPublish && !isSubmitting,
            modifier = Modifier.testTag("content-create-save"),
        ) { Text("存草稿") }
        TextButton(
            onClick = submitAfterSave,
            enabled = canPublish && !isSubmitting,
            modifier = Modifier.testTag("content-create-publish"),
        ) { Text(if (isSubmitting) "发布中" else "发布") }
    }
}

@Composable
internal fun ContentImageGrid(
    selectedImages: List<Uri>,
    onAddClick: () -> Unit,
    onRemoveImage: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Removal is by position, so the grid's order must match the selected list.
        selectedImages.forEachIndexed { index, uri ->
            Box(modifier = Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(8.dp))) {
                AsyncImage(model = uri, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                IconButton(
                    onClick = { onRemoveImage(index) },
                    modifier = Modifier.align(Alignment.TopEnd).size(28.dp).testTag("content-create-image-remove-$index"),
                ) {
                    TriptzBrandIcon(TriptzBrandIcons.Close, "移除图片", Modifier.size(14.dp), TriptzColors.textPrimary)
                }
            }
        }
        // The add tile disappears at nine images; with three it reads 3/9.
        if (selectedImages.size < MaxContentImages) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(TriptzColors.backgroundSecondary)
                    .clickable(onClick = onAddClick)
                    .testTag("content-create-add-image"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (selectedImages.isEmpty()) "添加图片" else "${selectedImages.size}/$MaxContentImages",
                    style = MaterialTheme.typography.labelMedium,
                    color = TriptzColors.textSecondary,
                )
            }
        }
    }
}

/**
 * Stateless title and body fields; the caller owns the text and receives each change.
 */
@Composable
internal fun ContentEditorSection(
    title: String,
    onTitleChanged: (String) -> Unit,
    body: String,
    onBodyChanged: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChanged,
            modifier = Modifier.fillMaxWidth().testTag("content-create-title"),
            placeholder = { Text("填写标题会有更多赞哦") },
            singleLine = true,
        )
        OutlinedTextField(
            value = body,
            onValueChange = onBodyChanged,
            modifier = Modifier.fillMaxWidth().testTag("content-create-body"),
            placeholder = { Text("分享这段旅程里的见闻") },
            minLines = 5,
        )
    }
}

/**
 * Four rows that each open the picker for one post setting; the text shown is supplied by the
 * caller.
 */
@Composable
internal fun ContentCreateMetaSection(
    categoryName: String,
    topicName: String,
    regionName: String,
    visibilityLabel: String,
    onCategoryClick: () -> Unit,
    onTopicClick: () -> Unit,
    onRegionClick: () -> Unit,
    onVisibilityClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        MetaRow("分类", categoryName, "content-create-category", onCategoryClick)
        MetaRow("话题", topicName, "content-create-topic", onTopicClick)
        MetaRow("地区", regionName, "content-create-region", onRegionClick)
        MetaRow("可见范围", visibilityLabel, "content-create-visibility", onVisibilityClick)
    }
}

/**
 * The whole row is clickable, with a fixed 88dp label column so values line up.
 */
@Composable
private fun MetaRow(label: String, value: String, testTag: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.width(88.dp), style = MaterialTheme.typography.bodyMedium, color = TriptzColors.textPrimary)
        Text(value, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = TriptzColors.textSecondary)
        TriptzBrandIcon(TriptzBrandIcons.ChevronRight, null, Modifier.size(16.dp), TriptzColors.textTertiary)
    }
}

/**
 * Options are label and key pairs; the key only builds the test tag.
 */
@Composable
private fun ContentOptionDialog(
    title: String,
    options: List<Pair<String, String>>,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                options.forEachIndexed { index, (label, key) ->
                    Text(
                        label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Selecting reports the index and then closes the dialog, which
                                // clears activeSheet for the sheet dialogs.
                                onSelect(index)
                                onDismiss()
                            }
                            .padding(vertical = 10.dp)
                            .testTag("content-create-option-$key"),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** The unsent post kept on the device; images are kept as the picked uris. */
@Serializable
private class ContentLocalDraft(
    val title: String,
    val body: String,
    val imageUris: List<String>,
    val category: OpenCmsCategoryNode?,
    val topic: OpenCmsTopicListItem?,
)

/**
 * One preferences file with one key, so only one draft exists and each save overwrites it.
 */
private const val DraftPreferences = "triptz_content_create_draft"
private const val DraftKey = "draft"

/**
 * A missing or undecodable draft both read as null, so a bad entry is treated as no draft.
 */
private fun readLocalDraft(context: Context): ContentLocalDraft? =
    context.getSharedPreferences(DraftPreferences, Context.MODE_PRIVATE).getString(DraftKey, null)
        ?.let { runCatching { Json.decodeFromString<ContentLocalDraft>(it) }.getOrNull() }

private fun saveLocalDraft(
    context: Context,
    title: String,
    body: String,
    images: List<Uri>,
    category: OpenCmsCategoryNode?,
    topic: OpenCmsTopicListItem?,
) {
    // Uris are stored as strings and parsed back when restoring.
    val draft = ContentLocalDraft(title, body, images.map { it.toString() }, category, topic)
    // apply writes in the background, so the screen can leave right after this call.
    context.getSharedPreferences(DraftPreferences, Context.MODE_PRIVATE).edit()
        .putString(DraftKey, Json.encodeToString(draft))
        .apply()
}

private fun clearLocalDraft(context: Context) {
    context.getSharedPreferences(DraftPreferences, Context.MODE_PRIVATE).edit().remove(DraftKey).apply()
}

/**
 * One-shot restore: fills the state holders from the stored draft, then deletes it and hides the
 * draft prompt.
 */
internal fun restoreLocalDraft(
    context: Context,
    title: MutableState<String>,
    body: MutableState<String>,
    selectedImages: MutableState<List<Uri>>,
    selectedCategory: MutableState<OpenCmsCategoryNode?>,
    selectedTopic: MutableState<OpenCmsTopicListItem?>,
    hasLocalDraft: MutableState<Boolean>,
) {
    readLocalDraft(context)?.let { draft ->
        title.value = draft.title
        body.value = draft.body
        selectedImages.value = draft.imageUris.map(Uri::parse)
        selectedCategory.value = draft.category
        selectedTopic.value = draft.topic
    }
    // Cleared even when nothing could be read, so an undecodable draft is dropped here.
    clearLocalDraft(context)
    hasLocalDraft.value = false
}

/**
 * Discards the stored draft without loading it and hides the prompt.
 */
internal fun ignoreLocalDraft(context: Context, hasLocalDraft: MutableState<Boolean>) {
    clearLocalDraft(context)
    hasLocalDraft.value = false
}
