/*
 * Draws the guide detail screen's action icons as 48 dp buttons, each with a test tag: share,
 * report and, when the guide has a userId, block. Clicks act only indirectly. They write to the
 * caller's MutableState fields (feedbackMessage, showsShareSheet, reportTargetType,
 * showsBlockConfirmation) or call onOpenConversation, and the effect appears wherever those states
 * are read. hasWriteAuthority and isLoggedIn are plain Booleans fixed at construction, so a
 * changed value is only seen through a new instance.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assistant
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Share, report and block buttons on the guide detail screen. */
internal class GuidePublicScreensGuidePublicDetailScreenClosure5x1x2x1x1(
    val displayGuide: GuidePreview,
    val feedbackMessage: MutableState<String?>,
    val showsShareSheet: MutableState<Boolean>,
    val hasWriteAuthority: Boolean,
    val isLoggedIn: Boolean,
    val reportTargetType: MutableState<Int?>,
    val onOpenConversation: (GuidePreview) -> Unit,
    val showsBlockConfirmation: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank slug (empty or whitespace only) posts a feedback message instead of opening
            // the share sheet. The sheet therefore opens only when a usable slug exists.
            IconButton(
                onClick = {
                    if (displayGuide.slug.isBlank()) {
                        feedbackMessage.value = "当前向导暂无公开分享链接"
                    } else {
                        showsShareSheet.value = true
                    }
                },
                modifier = Modifier
                    .size(48.dp)
                    .testTag("guide-detail-share"),
            ) { Icon(Icons.Filled.Share, contentDescription = "分享向导") }
            // The checks run in order, so missing write authority wins over login state. A
            // logged-in user without it still gets the feedback message. Logged-in users with
            // authority set reportTargetType to 5; everyone else is passed to onOpenConversation
            // with the guide.
            IconButton(
                onClick = {
                    if (!hasWriteAuthority) {
                        feedbackMessage.value = "向导资料暂未同步，请稍后重试"
                    } else if (isLoggedIn) {
                        reportTargetType.value = 5
                    } else {
                        onOpenConversation(displayGuide)
                    }
                },
                modifier = Modifier
                    .size(48.dp)
                    .testTag("guide-report"),
            ) { Icon(Icons.Filled.Assistant, contentDescription = "举报向导") }
            // With a null userId the block button is left out of the layout rather than shown
            // disabled, so the row then holds two icons.
            if (displayGuide.userId != null) {
                // Logged-in users open the block confirmation, whose button row clears it again.
                // Everyone else goes through onOpenConversation.
                IconButton(
                    onClick = {
                        if (isLoggedIn) {
                            showsBlockConfirmation.value = true
                        } else {
                            onOpenConversation(displayGuide)
                        }
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .testTag("guide-block"),
                ) { Icon(Icons.Filled.Security, contentDescription = "屏蔽向导") }
            }
        }
    }
}
