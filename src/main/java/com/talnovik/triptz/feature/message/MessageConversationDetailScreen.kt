/*
 * Runs one IM conversation screen and its send logic. State sits in MutableStates remembered per
 * conversation id. A LaunchedEffect merges the newest page into messages on entry, on refreshNonce
 * changes and on retry, and loadOlder pages backwards from the oldest server message once a
 * snapshotFlow sees the list at its top. sendText and sendImages first show a local message whose
 * id is LocalIdPrefix plus the client message id, then merge the server reply or mark it Failed,
 * and retries call them again with that same id. resetDetail empties a set of those holders, and
 * the rest draws the header, composer, bubbles and timeline rows.
 */
package com.talnovik.triptz.feature.message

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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.talnovik.triptz.core.network.toUploadFilePayload
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.im.ImBootstrap
import com.talnovik.triptz.feature.im.ImConversationListItem
import com.talnovik.triptz.feature.im.ImLocalDeliveryState
import com.talnovik.triptz.feature.im.ImMessageAttachment
import com.talnovik.triptz.feature.im.ImMessageListItem
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.safety.SafetyReportDialog
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.im.mergeImMessages
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One IM conversation: history newest at the bottom with older pages loaded at the top, read
 * receipts up to the newest message, text and image sends that keep a client message id so a
 * retry never sends twice, and a refresh whenever [refreshNonce] changes (realtime events).
 */
@Composable
internal fun MessageConversationDetailScreen(
    conversation: ImConversationListItem,
    imRepository: ImRepository,
    bootstrap: ImBootstrap?,
    refreshNonce: Int,
    isDegraded: Boolean,
    safetyRepository: SafetyRepository?,
    activeConversationState: MutableState<ImConversationListItem?>,
    activeNotificationState: MutableState<MessageNotificationItem?>,
    pollingDegradedState: MutableState<Boolean>,
    refreshNonceState: MutableState<Int>,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // This scope belongs to the composition, so sends and older-page loads launched on it are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Every holder below is remembered with conversation.id as key, so opening another
    // conversation starts with empty messages, isLoading true and a blank composer rather than
    // carrying the previous state over.
    val messages = remember(conversation.id) { mutableStateOf<List<ImMessageListItem>>(emptyList()) }
    val isLoading = remember(conversation.id) { mutableStateOf(true) }
    val errorMessage = remember(conversation.id) { mutableStateOf<String?>(null) }
    val hasMoreMessages = remember(conversation.id) { mutableStateOf(false) }
    val isLoadingMoreMessages = remember(conversation.id) { mutableStateOf(false) }
    val composerText = remember(conversation.id) { mutableStateOf("") }
    val composerErrorMessage = remember(conversation.id) { mutableStateOf<String?>(null) }
    val isSendingMessage = remember(conversation.id) { mutableStateOf(false) }
    // Keyed by client message id. Each entry holds the picked uris and, as uploads finish, the
    // file ids already obtained. It stays until its image message is sent, so a retry can resume.
    val pendingImageSends = remember(conversation.id) { mutableStateOf<Map<String, PendingImageSend>>(emptyMap()) }
    // Counts messages that arrived while the user was scrolled up; the jump-to-latest action sets
    // it back to zero.
    val unseenMessageCount = remember(conversation.id) { mutableIntStateOf(0) }
    val hasRequestedHistoryAtTop = remember(conversation.id) { mutableStateOf(false) }
    // Incrementing this relaunches the history effect below; this is how the load retry and image
    // refresh callbacks reload.
    val loadNonce = remember(conversation.id) { mutableStateOf(0) }
    val blockUserId = remember(conversation.id) { mutableStateOf<String?>(null) }
    val blockErrorMessage = remember(conversation.id) { mutableStateOf<String?>(null) }
    val isBlockingUser = remember(conversation.id) { mutableStateOf(false) }
    val selectedImageUris = remember(conversation.id) { mutableStateOf<List<Uri>>(emptyList()) }
    val reportMessageId = remember(conversation.id) { mutableStateOf<String?>(null) }
    val reportNotice = remember(conversation.id) { mutableStateOf<String?>(null) }
    // Falls back to 500 characters when there is no bootstrap or it has no textMaxLength; the
    // composer cuts input to this length.
    val maxLength = bootstrap?.textMaxLength ?: DefaultTextMaxLength

    // Relaunches, cancelling any run in progress, whenever the conversation, the external refresh
    // nonce or the local load nonce changes. Each run fetches only the newest page and merges it
    // with the current list instead of replacing it.
    LaunchedEffect(conversation.id, refreshNonce, loadNonce.value) {
        // The list as it was before the fetch; an empty list tells a first load apart from a
        // refresh.
        val before = messages.value
        runCatching { imRepository.getMyImMessages(conversation.id, pageSize = HistoryPageSize) }
            .onSuccess { page ->
                val current = messages.value
                val merged = mergeImMessages(current, page.items)
                // Counts merged entries whose id was not in the list just before. For example, 18
                // shown plus two new ids in the page gives arrived = 2.
                val arrived = merged.count { message -> current.none { it.id == message.id } }
                messages.value = merged
                // Only the first load sets hasMoreMessages from the total: total 45 with 20 items
                // gives true, and total 12 with 12 items gives false. Later refreshes leave the
                // flag to loadOlder.
                if (before.isEmpty()) hasMoreMessages.value = page.total > page.items.size
                errorMessage.value = null
                // The read receipt goes up to the newest message on screen.
                merged.lastOrNull { !it.isMine }?.let { newest ->
                    runCatching { imRepository.markMyImConversationReadThrough(conversation.id, newest.id) }
                }
                // canScrollForward is false when nothing lies below the visible rows, so the user
                // is at the bottom.
                val atBottom = !listState.canScrollForward
                // Arrivals add to the unseen count only on a refresh, never on the first load, and
                // only while the user is scrolled up. At the bottom, the scroll effect further
                // down brings them into view instead.
                if (before.isNotEmpty() && arrived > 0 && !atBottom) unseenMessageCount.intValue += arrived
            }
            .onFailure { error -> errorMessage.value = error.toUserMessage("聊天记录加载失败，请稍后重试") }
        // Runs after success and failure alike, so the full-screen loading state ends even when
        // the fetch fails.
        isLoading.value = false
    }

    // Remembered per conversation, so the collector below always holds the same lambda. It reads
    // the states when called, so it sees the current list and flags.
    val loadOlder = remember(conversation.id) {
        {
            // The paging cursor is the first entry that is not a local message, because a local
            // message's id and timestamp were made on this device.
            val oldest = messages.value.firstOrNull { !it.id.startsWith(LocalIdPrefix) }
            // Does nothing when no more pages are known, a page is already loading, or no server
            // message exists yet. Setting the flag before launching stops a second call from
            // starting a parallel request.
            if (hasMoreMessages.value && !isLoadingMoreMessages.value && oldest != null) {
                isLoadingMoreMessages.value = true
                scope.launch {
                    runCatching {
                        imRepository.getMyImMessages(
                            conversation.id,
                            pageSize = HistoryPageSize,
                            beforeSentAtUtc = oldest.sentAtUtc,
                            beforeMessageId = oldest.id,
                        )
                    }.onSuccess { page ->
                        messages.value = mergeImMessages(messages.value, page.items)
                        // More pages are assumed only when this page came back full and the total
                        // exceeds it: 20 items with total 57 gives true, while 13 items gives
                        // false.
                        hasMoreMessages.value = page.items.size >= HistoryPageSize && page.total > page.items.size
                    }.onFailure { error -> errorMessage.value = error.toUserMessage("更早的消息加载失败") }
                    // Cleared on both outcomes, so paging can be tried again after a failure.
                    isLoadingMoreMessages.value = false
                }
            }
        }
    }
    LaunchedEffect(listState, conversation.id) {
        // Yields whether the list is non-empty and scrolled to its very top. snapshotFlow emits
        // only when that value changes, and each value goes to the collector along with loadOlder
        // and hasRequestedHistoryAtTop.
        snapshotFlow { messages.value.isNotEmpty() && !listState.canScrollBackward }
            .collect(MessageCenterScreenMessageConversationDetailScreenClosure3x1x2(loadOlder, hasRequestedHistoryAtTop))
    }

    // GetMultipleContents gives an empty list when the picker is cancelled, and that case is
    // ignored.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) {
            // One client id covers the whole pick, so all chosen images go out as a single
            // message.
            val clientMessageId = UUID.randomUUID().toString()
            // The pending entry is stored before the send starts, because sendImages reads it back
            // by id and returns at once when it is missing.
            pendingImageSends.value = pendingImageSends.value + (clientMessageId to PendingImageSend(uris))
            scope.launch {
                sendImages(context, imRepository, conversation.id, clientMessageId, messages, pendingImageSends, composerErrorMessage)
            }
        }
    }

    // Rebuilt on every recomposition from the current messages. Its indices, not message indices,
    // are what the scroll effect and jump-to-latest use; they differ because day dividers sit
    // between messages.
    val timelineItems = MessageTimelinePresentation.build(messages.value)
    // A new message of mine, or any while already at the bottom, scrolls into view.
    LaunchedEffect(messages.value.lastOrNull()?.id) {
        // The effect is keyed on the newest message id, so it runs only when the bottom message
        // changes, not when older pages are added at the top.
        val last = messages.value.lastOrNull() ?: return@LaunchedEffect
        // lastIndex is -1 for an empty timeline, hence the coercion to 0.
        if (last.isMine || unseenMessageCount.intValue == 0) listState.scrollToItem(timelineItems.lastIndex.coerceAtLeast(0))
    }

    // System back calls the same onBack as the header arrow.
    BackHandler(onBack = onBack)
    // imePadding lifts the whole surface above the keyboard, so the composer stays visible while
    // typing.
    Surface(modifier = Modifier.fillMaxSize().imePadding().testTag("message-detail"), color = TriptzColors.backgroundSecondary) {
        // Block and report callbacks are null when safetyRepository is null. The block callback
        // targets the sender of the last peer message with a non-blank sender id, and leaves
        // blockUserId null, with no dialog, when there is none. Loading shows only while the first
        // fetch runs with nothing on screen, and composer input is cut to maxLength.
        MessageCenterScreenMessageConversationDetailScreenClosure4(
            conversation = conversation,
            onBack = onBack,
            messages = messages.value,
            onBlockLatest = safetyRepository?.let {
                { blockUserId.value = messages.value.lastOrNull { !it.isMine && !it.senderUserId.isNullOrBlank() }?.senderUserId }
            },
            isDegraded = isDegraded,
            isLoading = isLoading.value && messages.value.isEmpty(),
            errorMessage = errorMessage.value,
            onRetryLoad = { loadNonce.value++ },
            composerText = composerText.value,
            composerErrorMessage = composerErrorMessage.value,
            isSendingMessage = isSendingMessage.value,
            composerMaxLength = maxLength,
            canSend = conversation.canSend,
            onComposerTextChange = { composerText.value = it.take(maxLength) },
            onPickImages = { imagePicker.launch("image/*") },
            onSendClick = {
                val text = composerText.value.trim()
                if (text.isNotEmpty() && !isSendingMessage.value) {
                    // The composer is cleared right away. The text lives on in the local message,
                    // and a retry resends it from that message's contentPreview.
                    composerText.value = ""
                    scope.launch {
                        // Each send gets a new client id; only a retry reuses one.
                        sendText(imRepository, conversation.id, UUID.randomUUID().toString(), text, messages, isSendingMessage, composerErrorMessage)
                    }
                }
            },
            listState = listState,
            isLoadingMore = isLoadingMoreMessages.value,
            timelineItems = timelineItems,
            onRetryMessage = retry@{ failed ->
                val clientMessageId = failed.clientMessageId ?: return@retry
                // A still-pending image entry for the client id decides the path. Image sends keep
                // their entry until they succeed, and text sends never add one.
                scope.launch {
                    if (pendingImageSends.value.containsKey(clientMessageId)) {
                        sendImages(context, imRepository, conversation.id, clientMessageId, messages, pendingImageSends, composerErrorMessage)
                    } else {
                        // The text is resent from the failed message's contentPreview, as an empty
                        // string when that is null, under the same client id.
                        sendText(
                            imRepository, conversation.id, clientMessageId, failed.contentPreview.orEmpty(), messages,
                            isSendingMessage, composerErrorMessage,
                        )
                    }
                }
            },
            onRefreshImages = { loadNonce.value++ },
            onReportMessage = safetyRepository?.let { { messageId -> reportMessageId.value = messageId } },
            scope = scope,
            lastTimelineIndex = timelineItems.lastIndex,
            unseenMessageCount = unseenMessageCount,
        )()
    }

    // The block dialog shows while blockUserId is set. Outside taps are ignored while a block is
    // in progress, and the cancel button is disabled then as well.
    blockUserId.value?.let { userId ->
        AlertDialog(
            onDismissRequest = { if (!isBlockingUser.value) blockUserId.value = null },
            title = { Text("拉黑对方") },
            text = {
                Text(
                    blockErrorMessage.value ?: "拉黑后双方在内容、评论、路线、向导发现和即时通讯中隔离。",
                    modifier = Modifier.testTag("message-block-dialog"),
                )
            },
            confirmButton = {
                MessageCenterScreenMessageCenterScreenClosure30x2(
                    safetyRepository, scope, userId, composerText, composerErrorMessage, isSendingMessage, hasMoreMessages,
                    isLoadingMoreMessages, pollingDegradedState, pendingImageSends, selectedImageUris, isBlockingUser,
                    blockErrorMessage, blockUserId, activeConversationState, activeNotificationState, errorMessage, messages,
                    refreshNonceState,
                )()
            },
            dismissButton = {
                TextButton(onClick = { blockUserId.value = null }, enabled = !isBlockingUser.value) { Text("取消") }
            },
        )
    }

    // The report dialog shows while reportMessageId is set. After a submit, its confirmation
    // reuses the composer's error line.
    reportMessageId.value?.let { messageId ->
        SafetyReportDialog(
            repository = safetyRepository,
            targetType = MessageReportTargetType,
            targetId = messageId,
            onDismiss = { reportMessageId.value = null },
            onSubmitted = {
                reportMessageId.value = null
                composerErrorMessage.value = "举报已提交，我们会尽快处理"
            },
        )
    }
}

/**
 * Closes the open detail after the peer was blocked: the conversation, its messages, the composer,
 * the pending sends and the block dialog are all cleared, and the lists reload.
 */
internal fun resetDetail(
    activeConversation: MutableState<ImConversationListItem?>,
    activeNotification: MutableState<MessageNotificationItem?>,
    detailError: MutableState<String?>,
    conversationMessages: MutableState<List<ImMessageListItem>>,
    composerText: MutableState<String>,
    composerErrorMessage: MutableState<String?>,
    blockUserId: MutableState<String?>,
    blockErrorMessage: MutableState<String?>,
    isBlockingUser: MutableState<Boolean>,
    isSendingMessage: MutableState<Boolean>,
    hasMoreMessages: MutableState<Boolean>,
    isLoadingMoreMessages: MutableState<Boolean>,
    pollingDegraded: MutableState<Boolean>,
    pendingImageSends: MutableState<Map<String, PendingImageSend>>,
    selectedImageUris: MutableState<List<Uri>>,
    refreshNonce: MutableState<Int>,
) {
    activeConversation.value = null
    activeNotification.value = null
    detailError.value = null
    // Messages, composer text, pending image sends and the paging flags are all emptied, so the
    // next conversation opened starts from nothing.
    conversationMessages.value = emptyList()
    composerText.value = ""
    composerErrorMessage.value = null
    blockUserId.value = null
    blockErrorMessage.value = null
    // isBlockingUser returns to false together with blockUserId being cleared, so the block dialog
    // closes and its buttons are enabled again for next time.
    isBlockingUser.value = false
    isSendingMessage.value = false
    hasMoreMessages.value = false
    isLoadingMoreMessages.value = false
    pollingDegraded.value = false
    pendingImageSends.value = emptyMap()
    selectedImageUris.value = emptyList()
    // Incremented last, after every clear, so effects keyed on this nonce reload against the
    // emptied state.
    refreshNonce.value++
}

/** The safety report's target type for an IM message. */
private const val MessageReportTargetType = 3

/**
 * Used when the bootstrap gives no text limit.
 */
private const val DefaultTextMaxLength = 500
/**
 * Page size for both the newest-page load and older pages; loadOlder also treats a page of exactly
 * this size as a sign that more may follow.
 */
private const val HistoryPageSize = 20
/**
 * Prefix of local message ids. It keeps them out of the paging cursor and is what markFailed
 * checks for.
 */
private const val LocalIdPrefix = "local-"

/** A message of mine shown before the server has it; it carries the client id it is sent with. */
private fun localMessage(conversationId: String, clientMessageId: String, text: String?, attachments: List<ImMessageAttachment>) =
    ImMessageListItem(
        id = "$LocalIdPrefix$clientMessageId",
        imConversationId = conversationId,
        externalMessageId = "",
        senderAccountId = "",
        messageType = if (attachments.isEmpty()) 1 else 2,
        contentPreview = text,
        sentAtUtc = Instant.now().toString(),
        isMine = true,
        clientMessageId = clientMessageId,
        attachments = attachments,
        localDeliveryState = ImLocalDeliveryState.Sending,
    )

/**
 * Drops any row with the same client id and appends the new one at the end, so a retry replaces
 * its failed local message instead of adding a second bubble. For example, [a, local-x Failed]
 * becomes [a, local-x Sending].
 */
private fun MutableState<List<ImMessageListItem>>.putLocal(message: ImMessageListItem) {
    value = value.filterNot { it.clientMessageId == message.clientMessageId } + message
}

/**
 * Only local messages are set to Failed; a server copy with that client id, if already merged,
 * keeps its state.
 */
private fun MutableState<List<ImMessageListItem>>.markFailed(clientMessageId: String) {
    value = value.map { if (it.clientMessageId == clientMessageId && it.id.startsWith(LocalIdPrefix)) it.copy(localDeliveryState = ImLocalDeliveryState.Failed) else it }
}

/**
 * Sends a text under [clientMessageId]; the server answers a repeated id with the message it
 * already stored, so a retry after a lost answer does not send twice.
 */
internal suspend fun sendText(
    imRepository: ImRepository,
    conversationId: String,
    clientMessageId: String,
    text: String,
    messages: MutableState<List<ImMessageListItem>>,
    isSending: MutableState<Boolean>,
    composerErrorMessage: MutableState<String?>,
) {
    // The local message goes in before the request, so the bubble shows at once in the Sending
    // state.
    messages.putLocal(localMessage(conversationId, clientMessageId, text, emptyList()))
    // While true, this disables the send and image buttons and the retry links until the call
    // ends.
    isSending.value = true
    composerErrorMessage.value = null
    // Success merges the server's message into the list. Failure marks the local message Failed,
    // which makes its bubble show the retry link.
    runCatching { imRepository.sendMyImMessage(conversationId, text, clientMessageId) }
        .onSuccess { sent -> messages.value = mergeImMessages(messages.value, listOf(sent)) }
        .onFailure { error ->
            messages.markFailed(clientMessageId)
            composerErrorMessage.value = error.toUserMessage("发送失败，请点击消息重试")
        }
    // Reset on both outcomes.
    isSending.value = false
}

/**
 * Uploads the picked images that are not uploaded yet, then sends them as one message; a retry
 * reuses the files already uploaded and the same client id.
 */
internal suspend fun sendImages(
    context: Context,
    imRepository: ImRepository,
    conversationId: String,
    clientMessageId: String,
    messages: MutableState<List<ImMessageListItem>>,
    pendingImageSends: MutableState<Map<String, PendingImageSend>>,
    composerErrorMessage: MutableState<String?>,
) {
    // Returns without sending when no pending entry exists for this id, for example after a
    // successful send removed it.
    val pending = pendingImageSends.value[clientMessageId] ?: return
    // The local message's attachments use the picked content uri strings as access URLs.
    messages.putLocal(localMessage(conversationId, clientMessageId, null, pending.uris.map { ImMessageAttachment(accessUrl = it.toString()) }))
    composerErrorMessage.value = null
    runCatching {
        // Starts from the file ids saved by earlier attempts, keyed by uri string.
        var uploaded = pending.uploadedFileIds
        // Uploads run one at a time and skip uris that already have a file id.
        pending.uris.forEach { uri: Uri ->
            if (!uploaded.containsKey(uri.toString())) {
                val payload = context.toUploadFilePayload(uri, requireImage = true, fallbackName = "image")
                // Each upload is tagged with the client message id and carries the MaxImageBytes
                // limit.
                val result = imRepository.uploadImage(clientMessageId, payload.fileName, payload.mimeType, payload.bytes, MaxImageBytes)
                uploaded = uploaded + (uri.toString() to result.fileId)
                // Each file id is written back into pendingImageSends right after its upload. So
                // if the third of three images fails, a retry uploads only that one.
                pendingImageSends.value = pendingImageSends.value + (clientMessageId to pending.copy(uploadedFileIds = uploaded))
            }
        }
        // File ids are listed in pick order. Every uri has an id by now, since each missing one
        // was uploaded just above.
        imRepository.sendMyImImageMessage(conversationId, clientMessageId, pending.uris.map { uploaded.getValue(it.toString()) })
    }.onSuccess { sent ->
        pendingImageSends.value = pendingImageSends.value - clientMessageId
        messages.value = mergeImMessages(messages.value, listOf(sent))
    }.onFailure { error ->
        messages.markFailed(clientMessageId)
        composerErrorMessage.value = error.toUserMessage("图片发送失败，请点击消息重试")
    }
}

/**
 * 10 MiB: 10 × 1024 × 1024 = 10,485,760 bytes.
 */
private const val MaxImageBytes = 10L * 1024 * 1024

/**
 * Top bar of the detail: back button, round avatar, title with an optional subtitle, and a block
 * button only when onBlock is given.
 */
@Composable
internal fun MessageDetailHeader(
    title: String,
    subtitle: String?,
    imageUrl: String?,
    contentDescription: String?,
    onBack: () -> Unit,
    onBlock: (() -> Unit)?,
) {
    // The background is applied before statusBarsPadding, so the color fills behind the status bar
    // while the content sits below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TriptzColors.backgroundPrimary)
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag("message-detail-back")) {
            TriptzBrandIcon(TriptzBrandIcons.Back, contentDescription = "返回", tint = TriptzColors.textPrimary)
        }
        // Without imageUrl the avatar stays a plain tinted circle.
        Box(Modifier.size(36.dp).background(TriptzColors.brandGreenTint, CircleShape)) {
            if (imageUrl != null) AsyncImage(model = imageUrl, contentDescription = contentDescription, modifier = Modifier.fillMaxSize())
        }
        // weight(1f) takes the remaining width, which pushes the block button to the far end.
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
            Text(title, color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.testTag("message-detail-title"))
            if (subtitle != null) Text(subtitle, color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall)
        }
        if (onBlock != null) {
            IconButton(onClick = onBlock, modifier = Modifier.testTag("message-detail-block")) {
                TriptzBrandIcon(TriptzBrandIcons.Block, contentDescription = "拉黑", tint = TriptzColors.textSecondary)
            }
        }
    }
}

/**
 * Centered stack of icon, title and description, tagged message-detail-empty.
 */
@Composable
internal fun MessageEmptyState(title: String, description: String, icon: TriptzIconSource) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(32.dp).testTag("message-detail-empty"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TriptzIcon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = TriptzColors.brandGreen)
        Text(title, color = TriptzColors.textPrimary, fontWeight = FontWeight.SemiBold)
        Text(description, color = TriptzColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Input area under the history; when canSend is false, only the error and a notice are shown.
 */
@Composable
internal fun MessageComposer(
    text: String,
    errorMessage: String?,
    isSending: Boolean,
    maxLength: Int,
    canSend: Boolean,
    onTextChange: (String) -> Unit,
    onPickImages: () -> Unit,
    onSendClick: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().background(TriptzColors.backgroundPrimary).padding(horizontal = 12.dp, vertical = 8.dp)) {
        if (errorMessage != null) {
            Text(errorMessage, color = TriptzColors.danger, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("message-composer-error"))
        }
        // The early return leaves the Column, so no picker, field or send button is drawn.
        if (!canSend) {
            Text("当前会话暂不可发送消息", color = TriptzColors.textTertiary, style = MaterialTheme.typography.bodySmall)
            return@Column
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onPickImages, enabled = !isSending, modifier = Modifier.testTag("message-composer-images")) {
                TriptzBrandIcon(TriptzBrandIcons.Photo, contentDescription = "发送图片", tint = TriptzColors.textSecondary)
            }
            // The field does not limit length itself; the caller's onTextChange does. maxLines = 4
            // only bounds its visible height.
            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier.weight(1f).testTag("message-composer-input"),
                placeholder = { Text("输入消息（最多 $maxLength 字）") },
                maxLines = 4,
            )
            // Send is enabled only with non-blank text and no send running, and the green fill
            // follows the same blank check.
            IconButton(
                onClick = onSendClick,
                enabled = !isSending && text.isNotBlank(),
                modifier = Modifier
                    .padding(start = 6.dp)
                    .background(if (text.isNotBlank()) TriptzColors.brandGreen else TriptzColors.backgroundTertiary, CircleShape)
                    .testTag("message-composer-send"),
            ) { MessageCenterScreenMessageComposerClosure2x1x2x1(isSending, text)() }
        }
    }
}

/** One row of the timeline: a day divider, or a message bubble with its delivery state. */
internal class MessageCenterScreenMessageConversationDetailScreenInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure4x11x10x7x6x4(
    private val timelineItems: List<MessageTimelineItem>,
    private val canSend: Boolean,
    private val isSendingMessage: Boolean,
    private val onRetryMessage: (ImMessageListItem) -> Unit,
    private val onRefreshImages: () -> Unit,
    private val onReportMessage: ((String) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Rows are looked up by index in timelineItems. A message row can retry only when the
     * conversation allows sending and no text send is running.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        when (val item = timelineItems[index]) {
            is MessageTimelineItem.DayDivider -> Text(
                text = item.label,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                color = TriptzColors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
            is MessageTimelineItem.MessageRow -> MessageBubble(item, canSend && !isSendingMessage, onRetryMessage, onRefreshImages, onReportMessage)
        }
    }
}

/**
 * Draws one message: the first row of a group gets extra top spacing, and my messages align to the
 * end.
 */
@Composable
private fun MessageBubble(
    row: MessageTimelineItem.MessageRow,
    canRetry: Boolean,
    onRetryMessage: (ImMessageListItem) -> Unit,
    onRefreshImages: () -> Unit,
    onReportMessage: ((String) -> Unit)?,
) {
    val message = row.message
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = if (row.isGroupStart) 8.dp else 2.dp),
        horizontalAlignment = if (message.isMine) Alignment.End else Alignment.Start,
    ) {
        // Bubbles are capped at 260dp wide. The test tag prefers the client id, so a local message
        // can be found by the id it was sent with.
        Column(
            modifier = Modifier
                .widthIn(max = 260.dp)
                .background(if (message.isMine) TriptzColors.brandGreenTint else TriptzColors.backgroundPrimary, RoundedCornerShape(14.dp))
                .padding(10.dp)
                .testTag("message-bubble-${message.clientMessageId ?: message.id}"),
        ) {
            // When attachments exist, the grid replaces the text and contentPreview is not shown.
            if (message.attachments.isNotEmpty()) {
                MessageMediaGrid(message.attachments, row.stableKey, onRefreshImages)
            } else {
                Text(message.contentPreview.orEmpty(), color = TriptzColors.textPrimary)
            }
        }
        // Sending and Failed show a status line; a Sent message shows its time only on the last
        // row of its group.
        when (message.localDeliveryState) {
            ImLocalDeliveryState.Sending -> Text("发送中…", color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall)
            // The retry link is clickable only when canRetry. It passes the whole message, so the
            // caller can reuse its client id and text.
            ImLocalDeliveryState.Failed -> Text(
                text = "发送失败，点击重试",
                modifier = Modifier
                    .clickable(enabled = canRetry) { onRetryMessage(message) }
                    .testTag("message-retry-${message.clientMessageId}"),
                color = TriptzColors.danger,
                style = MaterialTheme.typography.labelSmall,
            )
            ImLocalDeliveryState.Sent -> if (row.isGroupEnd) {
                Text(
                    text = MessageTimeFormatter.formatTimestamp(message.sentAtUtc),
                    color = TriptzColors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The report link appears only under other people's messages, and only when a report
        // callback exists.
        if (!message.isMine && onReportMessage != null) {
            Text(
                text = "举报",
                modifier = Modifier.clickable { onReportMessage(message.id) },
                color = TriptzColors.textTertiary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** The inline error above the history, with a retry. */
internal class MessageCenterScreenMessageConversationDetailScreenClosure4x1x4x1x1x1(
    private val message: String,
    private val onRetry: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        MessageInlineListError(message, onRetry)
    }
}

/** Timeline rows are keyed by their stable key. */
internal object MessageCenterScreenMessageConversationDetailScreenClosure4x1x4x1x1x2 : (Int, MessageTimelineItem) -> Any {
    /**
     * Keys come from stableKey, so rows keep their state when older pages are inserted above them.
     */
    override fun invoke(index: Int, item: MessageTimelineItem): Any = item.stableKey
}

/** Dividers and messages are separate content types, so their compositions are reused apart. */
internal object MessageCenterScreenMessageConversationDetailScreenInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure4x11x10x7x6x1 :
    (MessageTimelineItem) -> Any? {
    /**
     * The class's simple name, DayDivider or MessageRow, serves as the content type.
     */
    override fun invoke(item: MessageTimelineItem): Any? = item::class.simpleName
}

internal class MessageCenterScreenMessageConversationDetailScreenInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure4x11x10x7x6x2(
    private val key: (Int, MessageTimelineItem) -> Any,
    private val items: List<MessageTimelineItem>,
) : (Int) -> Any {
    /**
     * Adapts the (index, item) key function to the index-only form by looking the item up.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}

internal class MessageCenterScreenMessageConversationDetailScreenInvokeLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure4x11x10x7x6x3(
    private val contentType: (MessageTimelineItem) -> Any?,
    private val items: List<MessageTimelineItem>,
) : (Int) -> Any? {
    /**
     * Does the same adaptation for content types.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/** "Jump to latest": scrolls to the last row and clears the unseen count. */
internal class MessageCenterScreenMessageConversationDetailScreenClosure4x1x4x2x1x1(
    private val listState: LazyListState,
    private val lastTimelineIndex: Int,
    private val unseenMessageCount: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Animates to the last timeline row, or 0 when empty, then clears the count, so the pill's
        // number drops only after the scroll finishes.
        listState.animateScrollToItem(lastTimelineIndex.coerceAtLeast(0))
        unseenMessageCount.intValue = 0
    }
}

/** Label of the "new messages" pill. */
internal class MessageCenterScreenMessageConversationDetailScreenClosure4x1x4x3(
    private val unseenMessageCount: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // intValue is read during composition, so the label updates as the count grows.
        Text(
            text = "${unseenMessageCount.intValue} 条新消息",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            color = TriptzColors.brandGreenDark,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
