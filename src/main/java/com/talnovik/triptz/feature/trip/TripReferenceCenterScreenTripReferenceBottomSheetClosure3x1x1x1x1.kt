/*
 * A composable header, written as a class that implements the composable function type so the
 * sheet can take it as a content lambda whose captured values become constructor fields. Its
 * invoke lays out one row: a tinted icon tile, a weighted text column and a close button. The
 * sheet mode drives three parallel when-expressions that choose the icon, the title and the
 * subtitle. activeType picks which of the three candidate lists is counted in the badge, and
 * isSaving only affects whether the close button responds.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

// 资料中心半屏头部：按当前模式展示图标、标题、说明和关闭按钮。
internal class TripReferenceCenterScreenTripReferenceBottomSheetClosure3x1x1x1x1(
    private val isSaving: Boolean,
    private val onDismiss: () -> Unit,
    private val mode: TripReferenceSheetMode,
    private val activeType: TripReferenceType,
    private val manageDraft: TripReferenceManageDraft?,
    private val cmsCandidates: List<TripReferenceCandidate>,
    private val routeCandidates: List<TripReferenceCandidate>,
    private val guideCandidates: List<TripReferenceCandidate>,
) : @Composable () -> Unit {
    /**
     * Holds no state of its own; every choice below comes from the constructor fields, so a
     * different header needs a new instance.
     */
    @Composable
    override fun invoke() {
        // Top alignment keeps the icon tile and close button level with the title even when the
        // subtitle and badge make the column taller.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(TriptzColors.brandGreenTint),
                contentAlignment = Alignment.Center,
            ) {
                TriptzIcon(
                    source = when (mode) {
                        TripReferenceSheetMode.TypePicker -> TriptzIconSource.Brand(TriptzBrandIcons.Plus)
                        // Unlike the fixed icons of the other two modes, this takes the icon from
                        // the chosen reference type, so the header changes with the kind being
                        // added.
                        TripReferenceSheetMode.CandidatePicker -> activeType.icon
                        TripReferenceSheetMode.Manage -> TriptzIconSource.Brand(TriptzBrandIcons.Bookmark)
                    },
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = TriptzColors.brandGreenDark,
                )
            }

            // weight(1f) gives the column all width left after the 44dp tile, the 36dp button and
            // two 12dp gaps. On a 360dp row that is 360 - 32 - 44 - 36 - 24 = 224dp, so long
            // titles wrap instead of pushing the close button out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = when (mode) {
                        TripReferenceSheetMode.TypePicker -> "选择要补充的资料"
                        TripReferenceSheetMode.CandidatePicker -> "添加${activeType.title}"
                        // Prefers the draft's type title; with no draft, or a draft whose type is
                        // null, it falls back to activeType's title.
                        TripReferenceSheetMode.Manage -> "管理${manageDraft?.type?.title ?: activeType.title}"
                    },
                    modifier = Modifier.testTag("trip-reference-sheet-title"),
                    color = TriptzColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = when (mode) {
                        TripReferenceSheetMode.TypePicker -> "先选一种资料类型，再进入轻量搜索和加入流程。"
                        TripReferenceSheetMode.CandidatePicker -> "加入后会收进当前行程，出发前可直接回看。"
                        TripReferenceSheetMode.Manage -> "这里只调整这条资料在行程中的备注和收纳状态。"
                    },
                    modifier = Modifier.testTag("trip-reference-sheet-subtitle"),
                    color = TriptzColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The count badge appears only while picking candidates; the other modes show just
                // title and subtitle.
                if (mode == TripReferenceSheetMode.CandidatePicker) {
                    // A 999dp corner radius is larger than half the badge height, so both ends
                    // come out fully round.
                    Text(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(TriptzColors.brandGreenTint)
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        text = when (activeType) {
                            // Each type counts only its own list, and an empty list still shows
                            // the badge with a count of 0 rather than hiding it.
                            TripReferenceType.Cms -> "当前找到 ${cmsCandidates.size} 条内容"
                            TripReferenceType.Route -> "当前找到 ${routeCandidates.size} 条路线"
                            TripReferenceType.Guide -> "当前找到 ${guideCandidates.size} 条订单"
                        },
                        color = TriptzColors.brandGreenDark,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // While isSaving is true the click handler is disabled, so the sheet cannot be
            // dismissed mid-save, yet the button is still drawn and keeps its test tag.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(TriptzColors.backgroundSecondary)
                    .clickable(enabled = !isSaving, onClick = onDismiss)
                    .testTag("trip-reference-sheet-close"),
                contentAlignment = Alignment.Center,
            ) {
                // The icon gets a spoken label here, unlike the decorative header icon above,
                // because this is the row's only interactive element.
                TriptzBrandIcon(
                    icon = TriptzBrandIcons.Close,
                    contentDescription = "关闭",
                    modifier = Modifier.size(18.dp),
                    tint = TriptzColors.textSecondary,
                )
            }
        }
    }
}
