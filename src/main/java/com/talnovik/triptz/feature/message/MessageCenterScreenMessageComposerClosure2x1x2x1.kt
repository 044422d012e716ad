/*
 * Supplies the send button's inner content: a small white spinner while a send is in progress, and
 * the send icon otherwise.
 */
package com.talnovik.triptz.feature.message

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

internal class MessageCenterScreenMessageComposerClosure2x1x2x1(
    private val isSending: Boolean,
    private val value: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The icon is white only when the text has non-whitespace content; for example "  " trims
        // to empty and gets the tertiary text color.
        if (isSending) CircularProgressIndicator(
            Modifier.size(18.dp),
            Color.White,
            2.dp
        ) else TriptzBrandIcon(
            TriptzBrandIcons.Send,
            "发送消息",
            tint = if (value.trim().isNotEmpty()) Color.White else TriptzColors.textTertiary
        )
    }
}
