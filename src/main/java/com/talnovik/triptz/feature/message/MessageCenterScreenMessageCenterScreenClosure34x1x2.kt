/*
 * Draws the conversation and notification tabs for the message center. Each tab's selection
 * compares the captured selectedTab. A click writes the tab's name as a plain string into
 * selectedTabNameState rather than the enum, so any code that reads that state must match these
 * exact strings. Unread counts come from summaryState, and a default MessageCenterSummary stands
 * in while it is null.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class MessageCenterScreenMessageCenterScreenClosure34x1x2(
    private val selectedTab: MessageCenterTab,
    private val selectedTabNameState: MutableState<String>,
    private val summaryState: MutableState<MessageCenterSummary?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The test tag gives UI tests a stable handle on this tab.
        Tab(
            selected = selectedTab == MessageCenterTab.Conversations,
            onClick = {
                selectedTabNameState.value = "Conversations"
            },
            modifier = Modifier.testTag("message-tab-conversations"),
            text = {
                MessageCenterTabText(
                    "聊天",
                    (summaryState.value ?: MessageCenterSummary()).imUnreadCount
                )
            }
        )
        Tab(
            selected = selectedTab == MessageCenterTab.Notifications,
            onClick = {
                selectedTabNameState.value = "Notifications"
            },
            modifier = Modifier.testTag("message-tab-notifications"),
            text = {
                MessageCenterTabText(
                    "系统消息",
                    (summaryState.value
                        ?: MessageCenterSummary()).notificationUnreadCount
                )
            }
        )
    }
}
