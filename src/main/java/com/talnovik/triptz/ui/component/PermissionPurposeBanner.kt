/*
 * Draws a rounded, green-tinted banner with an icon, a bold title, a description, a pill-shaped
 * action and an optional close icon. Both taps go straight to the caller's lambdas. The banner
 * keeps no state, so whether it appears again after a dismiss is decided by the caller. Its own
 * test tag and those of the action and close button all derive from one base tag, so tests can
 * locate each part.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIcon
import com.talnovik.triptz.ui.brand.TriptzIconSource
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Explains why a permission is wanted before it is asked for; the action asks, and the optional
 * close button only hides the explanation.
 */
@Composable
fun PermissionPurposeBanner(
    icon: TriptzIconSource,
    title: String,
    description: String,
    actionLabel: String,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
    testTag: String = "permission-purpose",
) {
    // Modifier order matters here. Clip comes before background, so the tint follows the 18dp
    // corners. Padding comes after both, so the content is inset inside the tinted area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(TriptzColors.brandGreenTint)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // contentDescription is null, so accessibility services skip the icon and rely on the
        // texts beside it.
        TriptzIcon(
            source = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = TriptzColors.brandGreenDark,
        )
        // weight(1f) gives the text column all the width left after the icon and the optional
        // close button, so a long description wraps instead of pushing the close button out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = title,
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = description,
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The action is a clickable Text rather than a Button. Clip precedes clickable, so the
            // ripple stays inside the pill, and the 999dp radius rounds the ends fully at any
            // height.
            Text(
                text = actionLabel,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(TriptzColors.brandGreenDark)
                    .clickable(onClick = onActionClick)
                    .padding(horizontal = 14.dp, vertical = 7.dp)
                    .testTag("$testTag-action"),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        // With onDismiss null, no close icon is composed at all and no -dismiss tag exists.
        if (onDismiss != null) {
            // padding(4.dp) sits between clickable and size, so the touch area is 24dp square
            // while the glyph is drawn at 16dp.
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Close,
                contentDescription = "关闭",
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .clickable(onClick = onDismiss)
                    .padding(4.dp)
                    .size(16.dp)
                    .testTag("$testTag-dismiss"),
                tint = TriptzColors.textTertiary,
            )
        }
    }
}
