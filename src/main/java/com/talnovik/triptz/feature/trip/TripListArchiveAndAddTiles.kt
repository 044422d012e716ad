/*
 * Builds three stateless Compose pieces for the trip list screen: a card for an archived trip, a
 * tappable divider that heads an archived section, and a tile for one action in the add sheet.
 * None of them holds state of its own. Trip data, the collapsed flag, enabled flags and click
 * lambdas all come in as parameters, and taps go straight back to the caller's callbacks. The
 * caller therefore owns collapse and enablement state and must recompose with new values for a
 * change to show.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardArrowUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors
import com.talnovik.triptz.ui.theme.TriptzDimens

/**
 * Shows one archived trip as a display-only card with no click handler. The title is limited to a
 * single ellipsized line, and the trailing text falls back to a fixed label when the trip has no
 * archived text.
 */
@Composable
internal fun TripArchivedEntryCard(trip: TripSummary, modifier: Modifier = Modifier) {
    // The border colour is the light border colour at 72% alpha, with elevation kept at 1dp so the
    // card stays subtle against the primary background.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("trip-archived-entry"),
        shape = RoundedCornerShape(TriptzDimens.cardRadius),
        color = TriptzColors.backgroundPrimary,
        tonalElevation = 1.dp,
        shadowElevation = 1.dp,
        border = BorderStroke(1.dp, TriptzColors.borderLight.copy(alpha = 0.72f)),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(TriptzColors.backgroundSecondary),
                contentAlignment = Alignment.Center,
            ) {
                TriptzBrandIcon(
                    icon = TriptzBrandIcons.Archive,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = TriptzColors.textSecondary,
                )
            }

            // weight(1f) gives this column all the width left after the 36dp icon box and the
            // trailing text. A long title is ellipsized here instead of squeezing or pushing out
            // the archived label.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = "最近归档",
                    style = MaterialTheme.typography.labelMedium,
                    color = TriptzColors.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = trip.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = TriptzColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // When archivedText is null, the fixed fallback string is shown, so this slot is never
            // empty.
            Text(
                text = trip.archivedText ?: "已归档",
                style = MaterialTheme.typography.labelSmall,
                color = TriptzColors.textTertiary,
            )
        }
    }
}

/**
 * A centred label between two rules; the whole row toggles the archived section. The collapsed
 * flag only picks the arrow and its description: down when collapsed, up when expanded.
 * onLongClick defaults to null, which gives combinedClickable no long-press action.
 */
@Composable
private fun CollectiveArchiveDivider(
    label: String,
    collapsed: Boolean,
    onToggle: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // combinedClickable comes before padding, so the padded area is part of the touch target too.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("trip-archive-collapse")
            .combinedClickable(
                onClick = onToggle,
                onLongClick = onLongClick,
            )
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // This divider and the one after the label both take weight(1f), so they split the free
        // width equally and keep the label group centred.
        HorizontalDivider(modifier = Modifier.weight(1f), color = TriptzColors.borderLight)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Archive,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = TriptzColors.textTertiary,
            )
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = TriptzColors.textTertiary,
            )
            // The content description names the action a tap would perform, so it flips together
            // with the arrow.
            Icon(
                imageVector = if (collapsed) Icons.Rounded.KeyboardArrowDown else Icons.Rounded.KeyboardArrowUp,
                contentDescription = if (collapsed) "展开已归档" else "收起已归档",
                modifier = Modifier.size(16.dp),
                tint = TriptzColors.textMuted,
            )
        }
        HorizontalDivider(modifier = Modifier.weight(1f), color = TriptzColors.borderLight)
    }
}

/**
 * A disabled model stays visible but is dimmed to 56% alpha and cannot be clicked, because
 * model.enabled drives both the alpha and clickable.
 */
@Composable
private fun TripAddSheetActionTile(
    model: TripAddActionModel,
    modifier: Modifier = Modifier,
) {
    // Clipping to the 22dp shape before clickable keeps the press ripple inside the rounded
    // corners, and the padding after clickable enlarges the hit area.
    Column(
        modifier = modifier
            .alpha(if (model.enabled) 1f else 0.56f)
            .clip(RoundedCornerShape(22.dp))
            .clickable(
                enabled = model.enabled,
                role = Role.Button,
                onClick = model.onClick,
            )
            .padding(vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TriptzDimens.space6),
        ) {
            // The icon well is the model's tint at 9% alpha, so each action's background matches
            // its glyph colour.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(model.tint.copy(alpha = 0.09f)),
                contentAlignment = Alignment.Center,
            ) {
                // The Backup glyph gets 22dp and every other icon gets 18dp. The same value goes
                // to both the modifier size and the size argument, so both must change together.
                TripActionGlyph(
                    icon = model.icon,
                    tint = model.tint,
                    modifier = Modifier.size(if (model.icon == TripActionGlyphIcon.Backup) 22.dp else 18.dp),
                    size = if (model.icon == TripActionGlyphIcon.Backup) 22.dp else 18.dp,
                )
            }
            // The title is centred and held to one ellipsized line, so tiles in a row keep the
            // same height.
            Text(
                text = model.title,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = TriptzColors.textPrimary,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
        )
    }
}
