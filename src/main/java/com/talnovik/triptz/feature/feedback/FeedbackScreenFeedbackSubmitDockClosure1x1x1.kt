/*
 * Draws the inside of a submit button from two flags captured when the object is built. While
 * submitting, it shows a small white spinner and a gap, followed by a bold label that reflects the
 * current state.
 */
package com.talnovik.triptz.feature.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class FeedbackScreenFeedbackSubmitDockClosure1x1x1(
    private val isSubmitting: Boolean,
    private val submitted: Boolean,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(buttonScope: RowScope) {
        if (isSubmitting) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.size(8.dp))
        }
        Text(
            text = when {
                // The submitted check comes first, so when both flags are true the label reads as
                // submitted while the spinner still shows beside it.
                submitted -> "已提交"
                isSubmitting -> "提交中"
                else -> "提交反馈"
            },
            fontWeight = FontWeight.Bold,
        )
    }
}
