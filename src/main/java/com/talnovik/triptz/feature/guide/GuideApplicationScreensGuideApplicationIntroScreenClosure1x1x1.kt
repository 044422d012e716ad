/*
 * Chooses what the guide application intro shows from two inputs. While isCheckingApplication is
 * true it shows a loading message, and when checkError has text it shows an error card. Otherwise
 * it shows the full intro: a hero card, the step strip, two info sheets and an apply button. Only
 * that last branch gives the user a way to call onApply.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.talnovik.triptz.ui.theme.TriptzColors

internal class GuideApplicationScreensGuideApplicationIntroScreenClosure1x1x1(
    private val isCheckingApplication: Boolean,
    private val checkError: String?,
    private val onApply: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Loading takes priority over errors: while isCheckingApplication is true, any checkError
        // is ignored.
        if (isCheckingApplication) {
            GuideSurfaceCard {
                Text(
                    text = "正在读取你的申请进度",
                    color = TriptzColors.Like.copy(alpha = 0.82f),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        } else if (!checkError.isNullOrBlank()) {
            // Reached only for an error with non-whitespace text; an empty or blank string falls
            // through to the intro instead.
            GuideSurfaceCard {
                Text(
                    text = checkError,
                    color = TriptzColors.Like,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        } else {
            GuideApplicationHeroCard(
                title = "把你擅长的陪伴方式，变成可持续接单的服务",
                body = "平台优先支持城市漫游、情绪陪伴、旅拍随行和本地风物讲解，不回退到单纯导游式服务。",
                footer = "先完成准入申请，审核通过后再补充时薪和接单边界",
                eyebrow = "准入 5 阶段",
            )
            // activeIndex 0 highlights the first entry of GuideApplicationSteps.
            GuideApplicationStepStrip(
                steps = GuideApplicationSteps,
                activeIndex = 0,
                modifier = Modifier.testTag("guide-application-intro-steps"),
            )
            // Both sheets take fixed content from shared singleton lambdas, so only their titles
            // are set here.
            GuideTopSheetSurface(
                title = "你需要准备",
                content = ComposableSingletons.lambda3,
            )
            GuideTopSheetSurface(
                title = "通过后可做什么",
                content = ComposableSingletons.lambda4,
            )
            // onApply is wired only in this branch, so there is no apply button while loading or
            // while an error is shown.
            GuidePrimaryButton(
                onClick = onApply,
                modifier = Modifier.fillMaxWidth(),
                text = "立即申请",
                testTag = "guide-center-intro-apply",
            )
        }
    }
}
