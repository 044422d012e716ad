/*
 * Fills the bottom dock row with two equal-width buttons. The primary button only sets
 * showPaymentSheet to true and does not submit anything itself. Its label follows isSubmitting,
 * and its enabled flag follows canOpenPaymentSheet alone.
 */
package com.talnovik.triptz.feature.membership

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talnovik.triptz.feature.guide.GuidePrimaryButton
import com.talnovik.triptz.feature.guide.GuideSecondaryButton

// Bottom dock with the back and submit buttons.
internal class MembershipScreensMembershipBrowseScreenClosure5x1x7(
    private val onBack: () -> Unit,
    private val actionTitle: String,
    private val canOpenPaymentSheet: Boolean,
    private val isSubmitting: MutableState<Boolean>,
    private val showPaymentSheet: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(dockScope: RowScope) {
        // with(dockScope) brings RowScope into scope, which makes Modifier.weight available. Both
        // buttons use weight 1f, so they split the row's width evenly.
        with(dockScope) {
            GuideSecondaryButton(
                text = "返回",
                testTag = "membership-browse-back",
                onClick = onBack,
                modifier = Modifier.weight(1f),
            )
            // The click lambda is remembered without keys. It keeps the same instance across
            // recompositions and holds the showPaymentSheet object from the first composition.
            GuidePrimaryButton(
                text = if (isSubmitting.value) "创建中" else actionTitle,
                testTag = "membership-browse-submit",
                onClick = remember { { showPaymentSheet.value = true } },
                modifier = Modifier.weight(1f),
                enabled = canOpenPaymentSheet,
            )
        }
    }
}
