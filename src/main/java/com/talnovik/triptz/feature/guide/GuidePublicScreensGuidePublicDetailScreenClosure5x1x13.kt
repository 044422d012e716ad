/*
 * Renders the two buttons under the block confirmation as a composable lambda object whose state
 * lives in the enclosing screen and arrives through MutableState fields. Both buttons hide the
 * confirmation by clearing showsBlockConfirmation. The first button also sets reportTargetType to
 * 4, so code reading that state sees a report target once the confirmation is gone.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Button row of the block confirmation on the guide detail screen. */
internal class GuidePublicScreensGuidePublicDetailScreenClosure5x1x13(
    val displayGuide: GuidePreview,
    val showsBlockConfirmation: MutableState<Boolean>,
    val reportTargetType: MutableState<Int?>,
    val isBlocking: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Enabled only while isBlocking is false and the guide has a userId. For example, if
            // isBlocking is false but userId is null, the button stays disabled. The click hides
            // the confirmation before it sets reportTargetType.
            TextButton(
                onClick = {
                    showsBlockConfirmation.value = false
                    reportTargetType.value = 4
                },
                enabled = !isBlocking.value && displayGuide.userId != null,
            ) { Text("举报向导") }
            // Cancel only hides the confirmation. It is also disabled while isBlocking is true, so
            // the confirmation cannot be dismissed during that time.
            TextButton(
                onClick = { showsBlockConfirmation.value = false },
                enabled = !isBlocking.value,
            ) { Text("取消") }
        }
    }
}
