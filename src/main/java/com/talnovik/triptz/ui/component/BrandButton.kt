/*
 * Draws a full-width, fixed-height button with a gradient background and centred bold text, and
 * marks it as a button for accessibility. The enabled flag picks between the brand green gradient
 * and a paler fixed gradient, turns clicks off, and slightly fades the text. Callers can override
 * the height, corner radius, padding and text style.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Shared primary action button with enabled and disabled visual states.
 */
@Composable
internal fun BrandButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(horizontal = 20.dp),
    height: Dp = 52.dp,
    cornerRadius: Dp = 20.dp,
    textStyle: TextStyle = MaterialTheme.typography.labelLarge,
) {
    val baseGradient = Brush.horizontalGradient(
        colors = listOf(TriptzColors.accentGreenLight, TriptzColors.accentGreen),
    )
    // The disabled colours are fixed literals, not TriptzColors values, so theme changes do not
    // reach them.
    val disabledGradient = Brush.horizontalGradient(
        colors = listOf(Color(0xFFBFEAD8), Color(0xFFB7E3D2)),
    )
    val shape = RoundedCornerShape(cornerRadius)

    // The caller's modifier comes first in the chain. Clip runs before background so the gradient
    // stays inside the rounded shape. Clickable runs before padding, so the padded area also takes
    // taps.
    Box(
        modifier = modifier
            .height(height)
            .fillMaxWidth()
            .clip(shape)
            .background(if (enabled) baseGradient else disabledGradient)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { role = Role.Button }
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // When disabled, the text is white at 92% alpha over the paler gradient.
        Text(
            text = text,
            style = textStyle,
            color = if (enabled) Color.White else Color.White.copy(alpha = 0.92f),
            fontWeight = FontWeight.Bold,
        )
    }
}
