/*
 * Shows a bottom share sheet over a dimmed backdrop. It offers two WeChat targets and a
 * system-share fallback, and sends each choice to a share action. A WeChat tap calls
 * WechatShareManager.share, and handleWechatShareResult turns the result into feedback. Every
 * result other than Started falls back to shareWithSystem. Each row runs its share action before
 * calling onDismiss, so the share is launched and feedback is sent before the sheet closes.
 */
package com.talnovik.triptz.feature.share

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * payload supplies both the one-line subtitle and the shared content, while title is the sheet
 * heading. onFeedback can fire twice for one tap: for example, WechatUnavailable first sends its
 * fallback notice, then shareWithSystem sends its own success or failure message.
 */
@Composable
fun ShareSheet(
    payload: SharePayload,
    title: String,
    onDismiss: () -> Unit,
    onFeedback: (String) -> Unit
) {
    val context = LocalContext.current
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.24f))
            .testTag("share-sheet")
    ) {
        // A full-size clickable layer placed before the panel in the Box, so the panel draws on
        // top of it; taps that reach this layer close the sheet.
        Box(Modifier.fillMaxSize().clickable(onClick = onDismiss))
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = 360.dp)
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(TriptzColors.backgroundPrimary)
                .navigationBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A decorative bar with no gesture attached; the 999dp radius is far more than half
            // the 4dp height, so its ends are fully rounded.
            Box(
                Modifier
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.borderLight)
            )
            Text(title, color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(
                payload.title,
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // share runs synchronously inside the click, and its result goes straight to the
            // handler. onDismiss runs after whichever branch the handler takes, including the
            // system fallback.
            ShareTargetRow(
                source = TriptzIconSource.Material(Icons.Outlined.ChatBubbleOutline),
                title = "微信好友",
                subtitle = "以网页卡片发送给微信好友",
                testTag = "share-target-wechat-session",
                onClick = {
                    handleWechatShareResult(
                        context,
                        payload,
                        WechatShareManager.share(context, payload, WechatShareTarget.Session),
                        onFeedback
                    )
                    onDismiss()
                }
            )
            ShareTargetRow(
                source = TriptzIconSource.Material(Icons.Outlined.Star),
                title = "朋友圈",
                subtitle = "以网页卡片分享到微信朋友圈",
                testTag = "share-target-wechat-timeline",
                onClick = {
                    handleWechatShareResult(
                        context,
                        payload,
                        WechatShareManager.share(context, payload, WechatShareTarget.Timeline),
                        onFeedback
                    )
                    onDismiss()
                }
            )
            // Skips WeChat entirely and goes directly to the system chooser.
            ShareTargetRow(
                source = TriptzIconSource.Brand(TriptzBrandIcons.Share),
                title = "更多方式",
                subtitle = "使用系统分享作为兜底",
                testTag = "share-target-system",
                onClick = {
                    shareWithSystem(context, payload, onFeedback)
                    onDismiss()
                }
            )
        }
    }
}

@Composable
private fun ShareTargetRow(
    source: TriptzIconSource,
    title: String,
    subtitle: String,
    testTag: String,
    onClick: () -> Unit
) {
    // clip comes before clickable so the ripple follows the 18dp rounded corners. padding comes
    // after clickable, so the whole padded area responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(TriptzColors.brandGreenTint),
            contentAlignment = Alignment.Center
        ) {
            // No content description is given because the row's title and subtitle text describe
            // the action.
            TriptzIcon(source = source, contentDescription = null, modifier = Modifier.size(22.dp), tint = TriptzColors.brandGreen)
        }
        // weight(1f) gives the text column all the width left after the 40dp icon box and the 12dp
        // spacing.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = TriptzColors.textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Text(subtitle, color = TriptzColors.textTertiary, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Builds a plain-text ACTION_SEND with the payload title as subject and systemShareText as body,
 * then wraps it in a chooser. runCatching turns any exception thrown by startActivity into the
 * failure message instead of a crash, so onFeedback is called exactly once per call.
 */
fun shareWithSystem(context: Context, payload: SharePayload, onFeedback: (String) -> Unit) {
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, payload.title)
        .putExtra(Intent.EXTRA_TEXT, payload.systemShareText)
    runCatching { context.startActivity(Intent.createChooser(intent, "分享")) }
        .onSuccess { onFeedback("已打开系统分享") }
        .onFailure { onFeedback("无法打开系统分享") }
}

private fun handleWechatShareResult(
    context: Context,
    payload: SharePayload,
    result: WechatShareResult,
    onFeedback: (String) -> Unit
) {
    // Started only reports success. Each of the other three results sends its own reason first and
    // then calls shareWithSystem, so the caller gets the reason before the fallback's outcome
    // message.
    when (result) {
        WechatShareResult.Started -> onFeedback("已打开微信分享")
        WechatShareResult.WechatUnavailable -> {
            onFeedback("未检测到微信，已改用系统分享")
            shareWithSystem(context, payload, onFeedback)
        }
        WechatShareResult.AppIdMissing -> {
            onFeedback("微信分享暂未配置，已改用系统分享")
            shareWithSystem(context, payload, onFeedback)
        }
        WechatShareResult.SendFailed -> {
            onFeedback("微信分享拉起失败，已改用系统分享")
            shareWithSystem(context, payload, onFeedback)
        }
    }
}
