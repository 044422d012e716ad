/*
 * Builds the message center body as a composable: a header with a mark-all-read action, a two-tab
 * row, a notification permission banner, a conversation search field and a pull-to-refresh area
 * that fills the rest of the height. None of the screen state belongs to this class. It reads and
 * writes the MutableState holders passed in by the caller, so any change made here also reaches
 * the caller and every other closure holding the same holder. Tab contents, list content and the
 * mark-all-read coroutine are separate closure classes built from these same holders. A refresh is
 * requested by raising refreshNonceState by one.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.core.network.AppLoadFailure
import com.talnovik.triptz.feature.im.ImConversationListItem
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.brand.TriptzPageStateDecision
import com.talnovik.triptz.ui.component.PermissionPurposeBanner
import com.talnovik.triptz.ui.component.TriptzPullToRefreshContainer
import com.talnovik.triptz.ui.component.TriptzPullToRefreshStrings
import com.talnovik.triptz.ui.session.AuthenticatedSessionAccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Plain values such as selectedIsLoading, pageDecision and visibleConversations are fixed when the
 * instance is built, while the MutableState fields are read on each composition. A new instance is
 * therefore needed before changed plain values can show.
 */
internal class MessageCenterScreenMessageCenterScreenClosure34(
    private val selectedTab: MessageCenterTab,
    private val onBack: () -> Unit,
    private val messageRepository: MessageRepository?,
    private val useMessageFixtures: Boolean,
    private val notificationsState: MutableState<List<MessageNotificationItem>>,
    private val summaryState: MutableState<MessageCenterSummary?>,
    private val authenticatedSession: AuthenticatedSessionAccess,
    private val scope: CoroutineScope,
    private val notificationMutationCoordinator: NotificationReadMutationCoordinator,
    private val showNotificationPermissionNotice: Boolean,
    private val onEnableNotifications: () -> Unit,
    private val onDismissNotificationPermissionNotice: () -> Unit,
    private val searchKeywordState: MutableState<String>,
    private val selectedIsLoading: Boolean,
    private val selectedItemsAreEmpty: Boolean,
    private val activeNotificationState: MutableState<MessageNotificationItem?>,
    private val notificationErrorMessageState: MutableState<String?>,
    private val refreshNonceState: MutableState<Int>,
    private val selectedTabNameState: MutableState<String>,
    private val selectedErrorMessage: String?,
    private val selectedLoadFailure: AppLoadFailure?,
    private val pageDecision: TriptzPageStateDecision,
    private val selectedInlineErrorMessage: String?,
    private val visibleConversations: List<ImConversationListItem>,
    private val conversationsState: MutableState<List<ImConversationListItem>>,
    private val activeConversationState: MutableState<ImConversationListItem?>,
) : @Composable () -> Unit {
    
    @Composable
    override fun invoke() {
        // The column fills the screen so that the weighted refresh container at the bottom has a
        // bounded height to take.
        Column(modifier = Modifier.Companion.fillMaxSize()) {
            // When no summary has loaded, a default MessageCenterSummary is used, so the header
            // always gets a value.
            val summary = summaryState.value ?: MessageCenterSummary()
            MessageCenterHeader(
                    summary = summary,
                    selectedTab = selectedTab,
                    onBack = onBack,
                    // Marks every notification as read, locally with fixtures or through the repository.
                    onAction = {
                            if (messageRepository == null) {
                                // Without a repository, fixture mode updates state in memory.
                                // Otherwise the action only sets an error message and sends no
                                // request.
                                if (useMessageFixtures) {
                                    // The All target updates the notification list, the open
                                    // notification and the summary in one commit, which keeps
                                    // their read state in step.
                                    commitNotificationRead(
                                            notificationsState = notificationsState,
                                            activeNotificationState = activeNotificationState,
                                            summaryState = summaryState,
                                            target = NotificationReadTarget.All,
                                        )
                                } else {
                                    notificationErrorMessageState.value = "消息服务暂不可用，请稍后重试"
                                }
                            } else {
                                // The owner is read once and must still be the current session
                                // before any request starts. A null owner or one that has changed
                                // since leads to an error message instead.
                                val owner = authenticatedSession.owner
                                if (owner != null && authenticatedSession.isCurrent(owner)) {
                                    // The coroutine gets the owner that was checked here plus the
                                    // error and refresh-nonce holders, so it reports its outcome
                                    // only by writing to those states.
                                    scope.launch(
                                            block = MessageCenterScreenMessageCenterScreenClosure34x1x1x1x1(
                                                    notificationMutationCoordinator,
                                                    owner,
                                                    messageRepository,
                                                    notificationsState,
                                                    activeNotificationState,
                                                    summaryState,
                                                    notificationErrorMessageState,
                                                    refreshNonceState,
                                                ),
                                        )
                                } else {
                                    notificationErrorMessageState.value = "登录状态已变化，请重新打开消息中心"
                                }
                            }
                        },
                )
            // Conversations maps to index 0 and every other tab maps to 1.
            TabRow(
                    selectedTabIndex = if (selectedTab == MessageCenterTab.Conversations) 0 else 1,
                    tabs = { MessageCenterScreenMessageCenterScreenClosure34x1x2(
                            selectedTab,
                            selectedTabNameState,
                            summaryState,
                        )() },
                )
            // The banner shows only on the notifications tab while the caller's flag is set.
            // Enable and dismiss are left entirely to the caller's callbacks.
            if (selectedTab == MessageCenterTab.Notifications &&
                showNotificationPermissionNotice
            ) {
                PermissionPurposeBanner(
                        icon = TriptzIconSource.Brand(TriptzBrandIcons.Notification),
                        title = "通知权限使用说明",
                        description = "开启后用于接收订单、聊天、审核和系统消息提醒，不会影响站内消息查看。",
                        actionLabel = "开启通知",
                        onActionClick = onEnableNotifications,
                        modifier = Modifier.Companion.padding(
                                horizontal = 16.dp,
                                vertical = 8.dp,
                            ),
                        onDismiss = onDismissNotificationPermissionNotice,
                        testTag = "message-notification-permission-purpose",
                    )
            }
            // The search field shows only on the conversations tab. Its text stays in
            // searchKeywordState when the user switches tabs.
            if (selectedTab == MessageCenterTab.Conversations) {
            val searchKeyword = searchKeywordState.value
            val placeholderText = "搜索会话名称"
            // Keying remember on the state holder keeps the same callback across recompositions,
            // and a new one is made only if a different holder is passed in.
            val onValueChange: (String) -> Unit = remember(searchKeywordState) {
                    { value ->
                            searchKeywordState.value = value
                        }
                }
            OutlinedTextField(
                    value = searchKeyword,
                    onValueChange = onValueChange,
                    modifier = Modifier.Companion
                        .fillMaxWidth()
                        .padding(
                                horizontal = 16.dp,
                                vertical = 12.dp,
                            )
                        .testTag("message-search-field"),
                    placeholder = { Text(placeholderText) },
                    singleLine = true,
                )
            }
            // The refresh indicator shows only when a load runs while items are already on screen.
            // For example, a first load with an empty list gives false, which leaves the loading
            // display to the content.
            val isRefreshing = selectedIsLoading && !selectedItemsAreEmpty
            val strings = TriptzPullToRefreshStrings(
                    refreshing = "正在同步消息中心",
                )
            // weight(1f) gives this container whatever column height the header, tabs, banner and
            // search field leave over. A pull raises the nonce by one, for example from 3 to 4.
            // The content closure runs with this scope as its receiver.
            TriptzPullToRefreshContainer(
                    refreshing = isRefreshing,
                    onRefresh = { refreshNonceState.value = refreshNonceState.value + 1 },
                    modifier = Modifier.Companion
                        .fillMaxWidth()
                        .weight(1f),
                    strings = strings,
                    testTag = "message-center-refresh",
                    content = { MessageCenterScreenMessageCenterScreenClosure34x1x5(
                            selectedErrorMessage,
                            selectedItemsAreEmpty,
                            selectedLoadFailure,
                            pageDecision,
                            searchKeywordState,
                            selectedTab,
                            selectedInlineErrorMessage,
                            visibleConversations,
                            summaryState,
                            conversationsState,
                            notificationsState,
                            messageRepository,
                            useMessageFixtures,
                            authenticatedSession,
                            scope,
                            notificationMutationCoordinator,
                            refreshNonceState,
                            activeConversationState,
                            activeNotificationState,
                            notificationErrorMessageState,
                        )(this) },
                )
        }
    }
}
