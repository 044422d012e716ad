/*
 * Opens a guide consultation on arrival when createConsultationOnLoad is set, and shows the
 * connection status above a chat entry. The request's loading flag, error and result sit in state
 * that resets whenever the guide id changes. The conversation id comes from the created
 * consultation first and from imConversationId otherwise. Only once an id exists does the bottom
 * dock offer the button that hands it to onOpenChat. The avatar and bubble composables supply the
 * guide's initial tile and the message styling.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.testing.LocalAppTestFixturesEnabled
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Consulting a guide before booking: the consultation is opened on arrival and its conversation
 * is described here; the full chat lives in the message centre.
 */
@Composable
internal fun GuideConversationScreen(
    guide: GuidePreview,
    repository: GuideRepository,
    createConsultationOnLoad: Boolean,
    onBack: () -> Unit,
    imConversationId: String? = null,
    onOpenChat: (String) -> Unit = {},
) {
    // Read from the composition local and passed down to the status body; this screen does not
    // branch on it itself.
    val usePreviewConversation = LocalAppTestFixturesEnabled.current
    val imErrorMessage = remember(guide.id) { mutableStateOf<String?>(null) }
    // Starts true when a consultation will be created, so the very first frame already shows
    // loading before the effect has run.
    val isLoadingIm = remember(guide.id) { mutableStateOf(createConsultationOnLoad) }
    val consultation = remember(guide.id) { mutableStateOf<GuideConsultation?>(null) }
    // Runs once per guide id and flag value; with the flag false nothing is requested and
    // isLoadingIm keeps its false initial value. A success also clears an earlier error, while a
    // failure stores the user message with the fallback text and leaves any earlier consultation
    // in place.
    LaunchedEffect(guide.id, createConsultationOnLoad) {
        if (!createConsultationOnLoad) return@LaunchedEffect
        isLoadingIm.value = true
        runCatching { repository.createGuideConsultation(guide.id) }
            .onSuccess {
                consultation.value = it
                imErrorMessage.value = null
            }
            .onFailure { error -> imErrorMessage.value = error.toUserMessage("咨询会话创建失败") }
        // Reached after either outcome, because runCatching turns the failure into a value instead
        // of leaving the effect.
        isLoadingIm.value = false
    }
    // The consultation's conversation, or the booking's own one; its chat opens in the message centre.
    val conversationId = consultation.value?.imConversationId ?: imConversationId
    val connectionTitle = if (conversationId != null) "咨询会话已建立" else "正在建立咨询会话"
    // Once known, the conversation id itself is the subtitle; until then the reply-time notice is
    // shown.
    val connectionSubtitle = conversationId ?: "向导将在 24 小时内回复"
    Column(modifier = Modifier.fillMaxSize().background(TriptzColors.backgroundSecondary).testTag("guide-conversation")) {
        GuidePageHeader("沟通", guide.displayName, "guide-conversation-header", onBack)
        Box(modifier = Modifier.weight(1f)) {
            // Receives the state holders themselves rather than their current values, and is
            // invoked with this BoxScope.
            GuidePublicScreensGuideConversationScreenClosure3x1x2(
                connectionTitle, connectionSubtitle, guide, createConsultationOnLoad, imErrorMessage, isLoadingIm,
                usePreviewConversation,
            )(this)
        }
        // Without a conversation id the dock and its chat button are left out entirely.
        conversationId?.let { id ->
            GuideBottomDock {
                GuidePrimaryButton("进入聊天", "guide-conversation-open-chat", { onOpenChat(id) }, Modifier.weight(1f))
            }
        }
    }
}

/** A rounded initial over the guide's accent gradient. */
@Composable
internal fun GuideAvatar(initial: String, size: Dp, accentStart: Color, accentEnd: Color) {
    // The corner radius is a third of the side, e.g. a 48.dp avatar gets 16.dp corners, so the
    // shape scales with the size.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 3))
            .background(Brush.linearGradient(listOf(accentStart, accentEnd))),
        contentAlignment = Alignment.Center,
    ) {
        Text(initial, fontWeight = FontWeight.Bold, color = TriptzColors.textPrimary)
    }
}

/**
 * When mine is true, title and bubble align to the end on the brand tint; otherwise they align to
 * the start on the tertiary background.
 */
@Composable
internal fun GuideConversationBubble(title: String, message: String, mine: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.labelSmall, color = TriptzColors.textTertiary)
        Text(
            message,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(if (mine) TriptzColors.brandGreenTint else TriptzColors.backgroundTertiary)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
