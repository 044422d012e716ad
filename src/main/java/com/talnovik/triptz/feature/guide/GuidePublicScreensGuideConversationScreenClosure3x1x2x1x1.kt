/*
 * Renders the guide conversation page as a composable function object over a ColumnScope, stacking
 * two top-sheet surfaces: a connection summary for the guide and a recent-messages panel. The
 * loading flag and error message are MutableState holders read during composition, so changing
 * them recomposes the check icon tint, the status row, the error text and the records subtitle.
 * The constructor flags pick the consultation label and choose between two fixed sample bubbles
 * and a pointer to the message centre.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Implementing the composable function type lets an instance be passed wherever column content is
 * expected; every input is captured at construction, and only the two MutableState values can
 * change afterwards.
 */
internal class GuidePublicScreensGuideConversationScreenClosure3x1x2x1x1(
  private val connectionTitle: String,
  private val connectionSubtitle: String,
  private val guide: GuidePreview,
  private val createConsultationOnLoad: Boolean,
  private val imErrorMessage: MutableState<String?>,
  private val isLoadingIm: MutableState<Boolean>,
  private val usePreviewConversation: Boolean,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(pageScope: ColumnScope) {
    GuideTopSheetSurface(
      title = connectionTitle,
      subtitle = connectionSubtitle,
      modifier = Modifier.testTag("guide-conversation-context")
    ) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        GuideAvatar(
          initial = guide.displayName.take(1),
          size = 48.dp,
          accentStart = guide.accentStart,
          accentEnd = guide.accentEnd
        )
        Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.spacedBy(4.dp),
          horizontalAlignment = Alignment.Start
        ) {
          Text(
            text = guide.displayName,
            color = TriptzColors.textPrimary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall
          )
          Text(
            text = guide.regionName,
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.labelSmall
          )
        }
        TriptzBrandIcon(
          icon = TriptzBrandIcons.Check,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = if (imErrorMessage.value == null) TriptzColors.brandGreen else TriptzColors.textTertiary
        )
      }
      GuideThinDivider()
      GuideInfoRow(label = "向导", value = guide.displayName)
      GuideInfoRow(label = "沟通类型", value = if (createConsultationOnLoad) "预约前咨询" else "预约服务沟通")
      GuideInfoRow(
        label = "消息状态",
        value = when {
          isLoadingIm.value -> "正在同步"
          imErrorMessage.value != null -> "等待重试"
          else -> "会话已准备"
        }
      )
      // The error text row appears only while a message is set and disappears on recomposition
      // once it is cleared.
      imErrorMessage.value?.let { message ->
        Text(
          text = message,
          color = TriptzColors.like,
          fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.bodySmall
        )
      }
    }

    GuideTopSheetSurface(
      title = "最近消息",
      subtitle = if (isLoadingIm.value) "正在同步最近沟通" else "完整对话请进入聊天窗口",
      modifier = Modifier.testTag("guide-conversation-records")
    ) {
      // This check and the negated one below are mutually exclusive, so the panel shows either
      // both sample bubbles or the single message-centre note, never both.
      if (usePreviewConversation) {
        GuideConversationBubble(
          title = guide.displayName,
          message = "可以先把集合点、路线节奏和是否需要加包告诉我，我会先按已付订单范围准备。",
          mine = false,
          modifier = Modifier.testTag("guide-conversation-bubble-guide")
        )
        GuideConversationBubble(
          title = "我",
          message = "想先确认集合点和是否能顺路补拍一段湖边内容。",
          mine = true,
          modifier = Modifier.testTag("guide-conversation-bubble-me")
        )
      }
      if (!usePreviewConversation) {
        Text(
          text = "完整文本、图片与历史记录统一在消息中心展示。",
          modifier = Modifier.testTag("guide-conversation-empty"),
          color = TriptzColors.textSecondary,
          style = MaterialTheme.typography.bodySmall
        )
      }
    }
  }
}
