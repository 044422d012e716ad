/*
 * Builds the body of the guide application status page as a composable lambda over BoxScope, with
 * the application preview, an optional refresh error message and four navigation callbacks all
 * fixed at construction. Each call lays out one scrolling column: a header with a back action,
 * then a surface holding the error text, a hero card, three labelled info sheets and a single
 * status-driven action button. Two values drive every branch: `application.status` and
 * `requiresServiceSetup` decide the hero summary, which profile rows appear and which callback the
 * button fires.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

// Scrollable content shown inside the pull-to-refresh container of the application status screen.
internal class GuideApplicationScreensGuideApplicationStatusScreenClosure1x1(
    private val application: GuideApplicationPreview,
    private val onBack: () -> Unit,
    private val refreshError: String?,
    private val onEdit: () -> Unit,
    private val onCompleteSetup: () -> Unit,
    private val onEnterCenter: () -> Unit,
) : @Composable (BoxScope) -> Unit {

    @Composable
    override fun invoke(scope: BoxScope) {
        // fillMaxSize lets the column take the whole box, and verticalScroll makes the content
        // scroll when it is taller than the box; rememberScrollState keeps the scroll offset
        // across recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // The trailing lambda is empty, so the header gets no extra content beyond its title,
            // subtitle and back action.
            GuidePageHeader(
                title = "申请状态",
                subtitle = application.displayName,
                headerTag = "guide-center-application-status-header",
                onBack = onBack,
            ) {
            }
            GuidePageSurface(12.dp) {
                // Null, empty and whitespace-only messages are all skipped; inside the branch the
                // smart cast makes refreshError usable as a non-null String.
                if (!refreshError.isNullOrBlank()) {
                    Text(
                        text = refreshError,
                        style = MaterialTheme.typography.bodySmall,
                        color = TriptzColors.Like,
                        fontWeight = FontWeight.Bold,
                    )
                }
                GuideApplicationHeroCard(
                    displayName = application.displayName,
                    summary = when {
                        // Branch order matters: Rejected is tested first, so a rejected
                        // application gets the resubmit summary even if requiresServiceSetup is
                        // true; every other case without pending setup, Pending included, falls to
                        // the under-review text.
                        application.status == GuideApplicationStatusPreview.Rejected -> "资料需要补充后重新提交"
                        application.requiresServiceSetup -> "准入已通过，还差一步完成接单设置"
                        else -> "平台正在核对你的身份与服务资料"
                    },
                    reviewRemark = application.reviewRemark,
                    statusText = application.statusText,
                    status = application.status,
                )
                GuideTopSheetSurface(
                    title = "当前资料",
                    modifier = Modifier.testTag("guide-application-status-profile"),
                ) {
                    GuideInfoRow(label = "地区", value = application.regionText)
                    GuideInfoRow(label = "语言", value = application.languageText)
                    // While setup is still required, the contact phone replaces the rate and
                    // booking-rule rows; a phone of "" or "  " fails isNotBlank and shows the
                    // fixed submitted placeholder instead.
                    if (application.requiresServiceSetup) {
                        GuideInfoRow(label = "联系电话", value = application.contactPhone.takeIf { it.isNotBlank() } ?: "已提交")
                    } else {
                        GuideInfoRow(label = "时薪", value = application.hourlyRateText)
                        GuideInfoRow(label = "接待规则", value = application.bookingRuleText)
                    }
                    // The submission time row is drawn in both branches.
                    GuideInfoRow(label = "提交时间", value = application.createdAtText)
                }
                GuideTopSheetSurface(
                    title = "阶段进度",
                    subtitle = application.stageProgressText,
                    modifier = Modifier.testTag("guide-application-status-stages"),
                ) {
                    GuideInfoRow(label = "当前阶段", value = application.currentStageText)
                    GuideInfoRow(label = "当前动作", value = application.currentActionText)
                    // The same review remark is also passed to the hero card above, so it appears
                    // twice on the page.
                    GuideInfoRow(label = "审核备注", value = application.reviewRemark)
                    // One stage row per entry, in list order; an empty list leaves only the three
                    // fixed rows.
                    application.stages.forEach { stage ->
                        GuideApplicationStageRow(stage = stage)
                    }
                }
                GuideTopSheetSurface(
                    title = "材料回看",
                    subtitle = application.materialSummary,
                    modifier = Modifier.testTag("guide-application-status-materials"),
                ) {
                    // Both material rows use fixed text and read nothing from the application.
                    GuideApplicationInfoRow(
                        label = "证件材料",
                        value = "身份文档、活体照片和资质文件已保留，可在重提入驻表单时继续替换。",
                    )
                    GuideApplicationInfoRow(
                        label = "服务资料",
                        value = "地区、语言、时薪与接待规则会继续用于接单设置和审核复核。",
                    )
                }
                // Approved routes to onCompleteSetup while setup is pending and to onEnterCenter
                // otherwise, Rejected routes to onEdit, and the button tag changes with each case.
                when (application.status) {
                    GuideApplicationStatusPreview.Approved -> {
                        if (application.requiresServiceSetup) {
                            GuidePrimaryButton(
                                text = "完善接单设置",
                                onClick = onCompleteSetup,
                                testTag = "guide-application-status-setup",
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            GuidePrimaryButton(
                                text = "进入向导中心",
                                onClick = onEnterCenter,
                                testTag = "guide-application-status-home",
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    GuideApplicationStatusPreview.Rejected -> {
                        GuidePrimaryButton(
                            text = "返回补充资料",
                            onClick = onEdit,
                            testTag = "guide-application-status-edit",
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    // Pending gets no button, so the only action left is the header's back.
                    GuideApplicationStatusPreview.Pending -> Unit
                }
            }
        }
    }
}
