/*
 * Provides two small composables for the trip form: a captioned block that stacks any form control
 * under a bold label, and a rounded, tappable date field. Both are stateless. TripDateSelectField
 * shows only the value string it is given and reports taps through onClick, so the caller owns
 * both the date and whatever a tap should open.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Wraps a form control under a bold caption; content runs in ColumnScope and sits 8dp below the
 * label.
 */
@Composable
internal fun TripFieldBlock(
    label: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The block takes no modifier from callers, so its width and outer spacing come from its
    // content and from the parent's arrangement.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier) {
        // The caption has no maxLines limit, so a long label wraps instead of being cut.
        Text(
            text = label,
            style = MaterialTheme.typography.labelLarge,
            color = TriptzColors.textPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        // content runs in the Column's scope, so callers can use ColumnScope modifiers such as
        // weight or align on their controls.
        content()
    }
}

// Tappable field showing a calendar icon, a small label and the selected date text.
@Composable
internal fun TripDateSelectField(
    label: String,
    value: String,
    iconTint: Color,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters: clip comes before background and clickable so both the fill and the
    // ripple stay inside the 12dp rounded corners, and padding comes last so the whole padded
    // area, not just the content, is tappable.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(TriptzColors.backgroundSecondary)
            .clickable(onClick = onClick)
            .testTag(tag = testTag)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        // The icon is decorative, so contentDescription is null; the label and value texts carry
        // the meaning for accessibility.
        TriptzBrandIcon(
            icon = TriptzBrandIcons.Calendar,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = iconTint,
        )
        // The 2dp gap keeps label and value reading as a single stacked unit.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier,
        ) {
            // Label and value are each held to one line with an ellipsis, so a long date string
            // cannot push the field taller than its neighbours.
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = TriptzColors.textTertiary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The value is shown as given, so callers do the formatting, for example turning a
            // date into 2024.05.01.
            Text(
                text = value,
                style = MaterialTheme.typography.labelMedium,
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
