/*
 * Composes the message center from three loads, the unread summary, the chat list from the IM
 * repository and the notification list, each in a LaunchedEffect keyed on two refresh counters.
 * Bumping refreshNonceState, which closing a conversation does, or realtimeRefreshNonce reruns all
 * three loads; the chat list also reloads when the trimmed search keyword changes. Each tab's
 * ListLoad feeds resolveTriptzPageStateDecision, and an opened conversation or notification is
 * drawn above the list. markConversationReadLocally and commitNotificationRead keep the list, the
 * open item and the summary counts in step.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.core.network.AppLoadFailureClassifier
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.feature.im.ImBootstrap
import com.talnovik.triptz.feature.im.ImConversationListItem
import com.talnovik.triptz.feature.im.ImRealtimeSession
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.brand.TriptzStateKind
import com.talnovik.triptz.ui.brand.resolveTriptzPageStateDecision
import com.talnovik.triptz.ui.session.LocalAuthenticatedSessionAccess
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * The message center: the chat conversations and the system notifications, each in its own tab.
 * [initialTab] is the route's tab argument; the conversation ids pre-open a conversation once the
 * list holds it. Realtime events from the IM session reload the lists.
 */
@Composable
fun MessageCenterScreen(
    messageRepository: MessageRepository?,
    imRepository: ImRepository?,
    imRealtimeSessionFactory: () -> ImRealtimeSession?,
    safetyRepository: SafetyRepository?,
    initialTab: String?,
    initialImConversationId: String?,
    initialExternalConversationId: String?,
    showNotificationPermissionNotice: Boolean,
    onRequestNotificationPermission: () -> Unit,
    onDismissNotificationPermissionNotice: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val authenticatedSession = LocalAuthenticatedSessionAccess.current
    // The tab is stored as its enum name.
    val selectedTabNameState = remember { mutableStateOf(messageCenterTabFor(initialTab).name) }
    // The stored name is turned back into the enum with valueOf, so anything that writes
    // selectedTabNameState must write a MessageCenterTab name.
    val selectedTab = MessageCenterTab.valueOf(selectedTabNameState.value)
    val summaryState = remember { mutableStateOf<MessageCenterSummary?>(null) }
    val conversationsState = remember { mutableStateOf<List<ImConversationListItem>>(emptyList()) }
    val notificationsState = remember { mutableStateOf<List<MessageNotificationItem>>(emptyList()) }
    val activeConversationState = remember { mutableStateOf<ImConversationListItem?>(null) }
    val activeNotificationState = remember { mutableStateOf<MessageNotificationItem?>(null) }
    val notificationErrorMessageState = remember { mutableStateOf<String?>(null) }
    val searchKeywordState = remember { mutableStateOf("") }
    // Both counters only ever grow; each increment changes the keys of the effects below and makes
    // them load again.
    val refreshNonceState = remember { mutableStateOf(0) }
    val realtimeRefreshNonce = remember { mutableStateOf(0) }
    val realtimeConnected = remember { mutableStateOf(false) }
    val pollingDegraded = remember { mutableStateOf(false) }
    val bootstrapState = remember { mutableStateOf<ImBootstrap?>(null) }
    // A fresh ListLoad counts as not yet loaded, so each tab shows initial loading until its first
    // result arrives.
    val conversationLoad = remember { mutableStateOf(ListLoad()) }
    val notificationLoad = remember { mutableStateOf(ListLoad()) }
    // Holds the route's conversation ids until openPendingConversation uses them up.
    val pendingQuery = remember {
        mutableStateOf(MessageConversationQuery(null, initialImConversationId, initialExternalConversationId))
    }
    // Rebuilt whenever the session access object changes, and given that access's isCurrent check.
    val notificationMutationCoordinator = remember(authenticatedSession) {
        NotificationReadMutationCoordinator(authenticatedSession.isCurrent)
    }

    // A failed summary load is ignored and the previous summary stays.
    LaunchedEffect(refreshNonceState.value, realtimeRefreshNonce.value) {
        if (messageRepository == null) return@LaunchedEffect
        runCatching { messageRepository.getSummary() }.onSuccess { summaryState.value = it }
    }
    // The keyword is trimmed, and blank becomes null. For example, typing "  " gives null, the
    // same key as an empty field, so it starts no new load and searches unfiltered.
    val keyword = searchKeywordState.value.trim().ifEmpty { null }
    // When a key changes, Compose cancels the running effect and starts it again, so a reload
    // begun for an older keyword is cancelled.
    LaunchedEffect(keyword, refreshNonceState.value, realtimeRefreshNonce.value) {
        if (imRepository == null) return@LaunchedEffect
        // copy keeps hasLoaded and any failure during a reload, so the loaded list stays on screen
        // while the reload runs.
        conversationLoad.value = conversationLoad.value.copy(isLoading = true)
        runCatching { imRepository.getMyImConversations(keyword = keyword, pageSize = ConversationPageSize).items }
            .onSuccess { items ->
                conversationsState.value = items
                // A fresh ListLoad clears any earlier failure. The pending conversation is then
                // tried against the new list, on every successful load until it is found.
                conversationLoad.value = ListLoad(hasLoaded = true)
                openPendingConversation(pendingQuery, items, activeConversationState)
            }
            .onFailure { error -> conversationLoad.value = ListLoad.failed(error) }
    }
    LaunchedEffect(refreshNonceState.value, realtimeRefreshNonce.value) {
        if (messageRepository == null) return@LaunchedEffect
        // Notifications are not filtered by the keyword, so typing in the search field never
        // reloads them.
        notificationLoad.value = notificationLoad.value.copy(isLoading = true)
        runCatching { messageRepository.getNotifications(pageSize = NotificationPageSize).items }
            .onSuccess { items ->
                notificationsState.value = items
                notificationLoad.value = ListLoad(hasLoaded = true)
            }
            .onFailure { error -> notificationLoad.value = ListLoad.failed(error) }
    }
    // The realtime session only refreshes; when it cannot connect the lists still load on demand.
    LaunchedEffect(imRepository) {
        // Keyed on imRepository, so the bootstrap and realtime setup run once for each repository
        // instance.
        if (imRepository == null) return@LaunchedEffect
        // If the bootstrap fails, setup stops here: there is no realtime session and
        // bootstrapState stays null for the detail screen.
        val bootstrap = runCatching { imRepository.getBootstrap() }.getOrNull() ?: return@LaunchedEffect
        bootstrapState.value = bootstrap
        // A null from the factory also leaves the screen without a realtime session.
        val session = imRealtimeSessionFactory() ?: return@LaunchedEffect
        // The closure is invoked with the effect's CoroutineScope as receiver, and it gets the
        // connection, degradation and refresh states as MutableState objects.
        MessageCenterScreenMessageCenterScreenClosure7x1x1(
            session, realtimeConnected, pollingDegraded, realtimeRefreshNonce, bootstrap,
        )(this)
    }

    val isConversations = selectedTab == MessageCenterTab.Conversations
    // The load state and the emptiness check follow the selected tab.
    val load = if (isConversations) conversationLoad.value else notificationLoad.value
    val itemsAreEmpty = if (isConversations) conversationsState.value.isEmpty() else notificationsState.value.isEmpty()
    // Initial loading holds until the first result and also during any reload. For example, a
    // reload of a tab that already has items gives isInitialLoading = true with hasContent = true.
    // Only the chat tab counts as filtered.
    val pageDecision = resolveTriptzPageStateDecision(
        hasContent = !itemsAreEmpty,
        isInitialLoading = load.isLoading || !load.hasLoaded,
        failure = load.failure,
        isFiltered = isConversations && keyword != null,
        naturalEmptyKind = if (isConversations) TriptzStateKind.MessageEmpty else TriptzStateKind.NotificationEmpty,
    )
    // On the notification tab, an error from a read mutation takes precedence over a load error.
    val inlineError = if (isConversations) load.errorMessage else notificationErrorMessageState.value ?: load.errorMessage

    Surface(modifier = Modifier.fillMaxSize().testTag("message-center"), color = TriptzColors.backgroundSecondary) {
        // The inline error is passed only when the list has items, so an empty list is left to the
        // page decision alone.
        MessageCenterScreenMessageCenterScreenClosure34(
            selectedTab,
            onBack,
            messageRepository,
            false,
            notificationsState,
            summaryState,
            authenticatedSession,
            scope,
            notificationMutationCoordinator,
            showNotificationPermissionNotice,
            onRequestNotificationPermission,
            onDismissNotificationPermissionNotice,
            searchKeywordState,
            load.isLoading,
            itemsAreEmpty,
            activeNotificationState,
            notificationErrorMessageState,
            refreshNonceState,
            selectedTabNameState,
            load.errorMessage,
            load.failure,
            pageDecision,
            inlineError.takeIf { !itemsAreEmpty },
            conversationsState.value,
            conversationsState,
            activeConversationState,
        )()
    }

    // The detail screen is drawn above the list while a conversation is active and imRepository
    // exists. Its onBack clears the conversation and bumps refreshNonceState, which reloads the
    // summary and both lists.
    val activeConversation = activeConversationState.value
    if (activeConversation != null && imRepository != null) {
        MessageConversationDetailScreen(
            conversation = activeConversation,
            imRepository = imRepository,
            bootstrap = bootstrapState.value,
            refreshNonce = realtimeRefreshNonce.value,
            isDegraded = pollingDegraded.value,
            safetyRepository = safetyRepository,
            activeConversationState = activeConversationState,
            activeNotificationState = activeNotificationState,
            pollingDegradedState = pollingDegraded,
            refreshNonceState = refreshNonceState,
            onBack = {
                activeConversationState.value = null
                refreshNonceState.value++
            },
        )
    }

    // Dismissing the dialog only clears the open notification.
    activeNotificationState.value?.let { notification ->
        AlertDialog(
            onDismissRequest = { activeNotificationState.value = null },
            title = { Text(notification.title) },
            text = { Text(notification.content, modifier = Modifier.testTag("message-notification-detail")) },
            confirmButton = {
                TextButton(onClick = { activeNotificationState.value = null }) { Text("知道了") }
            },
        )
    }
}

/** Loading state of one tab's list. */
private data class ListLoad(
    val isLoading: Boolean = false,
    val hasLoaded: Boolean = false,
    val failure: AppLoadFailure? = null,
    val errorMessage: String? = null,
) {
    /**
     * Builds the state of a load that failed.
     */
    companion object {
        /**
         * hasLoaded is true, so a failure ends initial loading. failure is null whenever the
         * classifier returns null, while errorMessage is still built, with the given fallback
         * text.
         */
        fun failed(error: Throwable) = ListLoad(
            hasLoaded = true,
            failure = AppLoadFailureClassifier.classify(error),
            errorMessage = error.toUserMessage("消息加载失败，请稍后重试"),
        )
    }
}

/**
 * Each tab loads one page of 50 items; this screen requests no later pages.
 */
private const val ConversationPageSize = 50
private const val NotificationPageSize = 50

/**
 * The tab a route argument asks for: "notifications" (any case, singular too) opens the system
 * messages, anything else the chats.
 */
internal fun messageCenterTabFor(tab: String?): MessageCenterTab =
    if (tab != null && tab.trim().lowercase().removeSuffix("s") == "notification") {
        // For example, " Notifications ", "notification" and "NOTIFICATIONS" all reach this branch
        // after trim, lowercase and removing one trailing "s".
        MessageCenterTab.Notifications
    } else {
        // Null, blank and any other value open the chats.
        MessageCenterTab.Conversations
    }

/** Opens the conversation the route named once the list holds it; the request is used up. */
private fun openPendingConversation(
    pendingQuery: MutableState<MessageConversationQuery>,
    conversations: List<ImConversationListItem>,
    activeConversationState: MutableState<ImConversationListItem?>,
) {
    val query = pendingQuery.value
    // Returns when nothing is pending, so later reloads never reopen a conversation the user has
    // closed.
    if (query.pendingImConversationId == null && query.pendingExternalConversationId == null) return
    // Matches on either id and takes the first match in list order.
    val target = conversations.firstOrNull {
        it.id == query.pendingImConversationId || it.externalConversationId == query.pendingExternalConversationId
    } ?: return
    activeConversationState.value = target
    // The ids are cleared only after a match. A conversation not in the loaded page of 50, or
    // filtered out by the keyword, stays pending for later loads.
    pendingQuery.value = query.copy(pendingImConversationId = null, pendingExternalConversationId = null)
}

/**
 * Applies a read that the server accepted to the list, the open notification and the unread
 * count of the summary.
 */
internal fun commitNotificationRead(
    notificationsState: MutableState<List<MessageNotificationItem>>,
    activeNotificationState: MutableState<MessageNotificationItem?>,
    summaryState: MutableState<MessageCenterSummary?>,
    target: NotificationReadTarget,
) {
    // reduceNotificationRead supplies the new list, the new open notification and how many items
    // it newly marked read.
    val commit = reduceNotificationRead(notificationsState.value, activeNotificationState.value, target)
    notificationsState.value = commit.notifications
    activeNotificationState.value = commit.activeNotification
    // A summary that is null stays null.
    summaryState.value = summaryState.value?.let { summary ->
        summary.copy(
            notificationUnreadCount = if (target == NotificationReadTarget.All) {
                0
            } else {
                (summary.notificationUnreadCount - commit.newlyReadCount).coerceAtLeast(0)
            },
        )
    }
}

/**
 * Opening a conversation clears its unread count in the list and in the summary at once; the
 * server learns of the read when the conversation loads.
 */
internal fun markConversationReadLocally(
    summaryState: MutableState<MessageCenterSummary?>,
    conversationsState: MutableState<List<ImConversationListItem>>,
    activeConversationState: MutableState<ImConversationListItem?>,
    conversation: ImConversationListItem,
) {
    // The unread count is taken before the copy resets it.
    val unread = conversation.unreadCount
    val read = conversation.copy(unreadCount = 0)
    // Only the item with a matching id is replaced; the other conversations are kept as they are.
    conversationsState.value = conversationsState.value.map { if (it.id == conversation.id) read else it }
    // For example, 7 unread in total minus 5 in this conversation gives 2; clamping keeps the
    // count from going below zero.
    summaryState.value = summaryState.value?.let { it.copy(imUnreadCount = (it.imUnreadCount - unread).coerceAtLeast(0)) }
    // The active conversation becomes the read copy, so the detail screen sees an unread count of
    // zero.
    activeConversationState.value = read
}

@Composable
internal fun MessageCenterHeader(
    summary: MessageCenterSummary,
    selectedTab: MessageCenterTab,
    onBack: () -> Unit,
    onAction: () -> Unit,
) {
    // statusBarsPadding keeps the header below the system status bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TriptzColors.backgroundPrimary)
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, modifier = Modifier.testTag("message-center-back")) {
            TriptzBrandIcon(TriptzBrandIcons.Back, contentDescription = "返回", tint = TriptzColors.textPrimary)
        }
        Text(
            text = "消息中心",
            modifier = Modifier.weight(1f),
            color = TriptzColors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The mark-all-read action appears only on the notification tab and is enabled only when
        // the summary shows unread notifications.
        if (selectedTab == MessageCenterTab.Notifications) {
            TextButton(
                onClick = onAction,
                enabled = summary.notificationUnreadCount > 0,
                modifier = Modifier.testTag("message-mark-all-read"),
            ) { Text("全部已读") }
        }
    }
}

@Composable
internal fun MessageCenterTabText(label: String, unreadCount: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label)
        // No badge for zero; for example, 120 unread shows as "99+".
        if (unreadCount > 0) {
            Spacer(Modifier.width(4.dp))
            Text(
                text = if (unreadCount > 99) "99+" else unreadCount.toString(),
                modifier = Modifier
                    .background(TriptzColors.danger, RoundedCornerShape(999.dp))
                    .padding(horizontal = 6.dp),
                color = TriptzColors.backgroundPrimary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Full-page error with a retry button; the caller supplies the testTag of that button.
 */
@Composable
internal fun MessageErrorState(message: String, onRetry: () -> Unit, testTag: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(message, color = TriptzColors.textSecondary)
        Button(onClick = onRetry, modifier = Modifier.padding(top = 12.dp).testTag(testTag)) { Text("重新加载") }
    }
}

/**
 * A one-line error kept above a list that still has items, with its own retry.
 */
@Composable
internal fun MessageInlineListError(message: String, onRetry: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .background(TriptzColors.backgroundPrimary, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .testTag("message-inline-error"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(message, modifier = Modifier.weight(1f), color = TriptzColors.danger, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onRetry) { Text("重试") }
    }
}

@Composable
internal fun MessageConversationListRow(
    conversation: ImConversationListItem,
    isFirst: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    // Title falls back to the business label, then to a fixed text. The body falls back to the
    // business label or an empty string, and a missing time shows as empty.
    MessageListRow(
        title = conversation.peerDisplayName ?: conversation.businessLabel ?: "聊天",
        body = conversation.lastMessagePreview ?: conversation.businessLabel.orEmpty(),
        time = conversation.lastMessageAtUtc?.let({ MessageTimeFormatter.formatTimestamp(it) }).orEmpty(),
        unreadCount = conversation.unreadCount,
        icon = TriptzIconSource.Brand(TriptzBrandIcons.Chat),
        isFirst = isFirst,
        isLast = isLast,
        testTag = "message-conversation-${conversation.id}",
        onClick = onClick,
    )
}

@Composable
internal fun MessageNotificationListRow(
    notification: MessageNotificationItem,
    isFirst: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    // A notification counts as one unread item or none, which is enough to show the dot and bold
    // the title.
    MessageListRow(
        title = notification.title,
        body = notification.content,
        time = MessageTimeFormatter.formatTimestamp(notification.createdAt),
        unreadCount = if (notification.isUnread) 1 else 0,
        icon = TriptzIconSource.Brand(TriptzBrandIcons.Notification),
        isFirst = isFirst,
        isLast = isLast,
        testTag = "message-notification-${notification.id}",
        onClick = onClick,
    )
}

@Composable
private fun MessageListRow(
    title: String,
    body: String,
    time: String,
    unreadCount: Int,
    icon: TriptzIconSource,
    isFirst: Boolean,
    isLast: Boolean,
    testTag: String,
    onClick: () -> Unit,
) {
    // Rows stack into one card, with only the first row rounded at the top and only the last at
    // the bottom. A single row is both first and last, so all four corners are rounded.
    val shape = RoundedCornerShape(
        topStart = if (isFirst) 16.dp else 0.dp,
        topEnd = if (isFirst) 16.dp else 0.dp,
        bottomStart = if (isLast) 16.dp else 0.dp,
        bottomEnd = if (isLast) 16.dp else 0.dp,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TriptzColors.backgroundPrimary, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).background(TriptzColors.brandGreenTint, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            TriptzIcon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = TriptzColors.brandGreen)
            // The unread dot sits at the top-end corner of the icon circle and carries the row's
            // testTag with an "-unread" suffix.
            if (unreadCount > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(8.dp)
                        .background(TriptzColors.danger, CircleShape)
                        .testTag("$testTag-unread"),
                )
            }
        }
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An unread row shows its title in semi-bold; a long title is cut to one line with
                // an ellipsis.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = TriptzColors.textPrimary,
                    fontWeight = if (unreadCount > 0) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(time, color = TriptzColors.textTertiary, style = MaterialTheme.typography.labelSmall)
            }
            Text(
                text = body,
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
