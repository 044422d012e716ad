/*
 * Shared Compose building blocks for guide pages: buttons, headers, cards, section title rows,
 * chips, dividers and a bottom dock. A page typically stacks a header, then a surface holding
 * cards, with the dock at the bottom. Scrolled content clears the dock using
 * guideBottomDockContentPadding. The pieces draw with TriptzColors and MaterialTheme typography.
 * Buttons and headers attach test tags from caller strings so UI tests can find them.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.component.BrandButton
import com.talnovik.triptz.ui.theme.TriptzColors

/** Room the floating bottom dock takes, so scrolled content can clear it. */
fun guideBottomDockContentPadding(): Dp = 96.dp

/**
 * A BrandButton fixed at 48 dp high with 16 dp corners. The test tag is appended to the caller's
 * modifier, so callers need not add one.
 */
@Composable
fun GuidePrimaryButton(
    text: String,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    BrandButton(
        text = text,
        onClick = onClick,
        modifier = modifier.testTag(testTag),
        enabled = enabled,
        height = 48.dp,
        cornerRadius = 16.dp,
    )
}

/**
 * An outlined, green-tinted button with the same 48 dp height and 16 dp corners as
 * GuidePrimaryButton, built directly on Box rather than BrandButton.
 */
@Composable
fun GuideSecondaryButton(
    text: String,
    testTag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // One shape value feeds both the clip and the border, so their outlines always match.
    val shape = RoundedCornerShape(16.dp)
    // Clip comes before background so the tint stays inside the rounded corners. Padding comes
    // last so the whole 48 dp box stays clickable. When disabled, clickable ignores taps while the
    // Button role still reaches accessibility.
    Box(
        modifier = modifier
            .testTag(testTag)
            .height(48.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(TriptzColors.brandGreenTint)
            .border(1.dp, TriptzColors.borderLight, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Greying the label to textTertiary is the only visual disabled cue, since the box keeps
        // its tint and border.
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = if (enabled) TriptzColors.brandGreenDark else TriptzColors.textTertiary,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A label on the left and its value on the right. */
@Composable
fun GuideInfoRow(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = TriptzColors.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Weight 1 gives the value all the width left after the label and 12 dp spacing. Long
        // values therefore wrap, right-aligned, instead of squeezing the label.
        Text(
            text = value,
            color = TriptzColors.textPrimary,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

/** Back button, title and subtitle, with the caller's actions at the end. */
@Composable
fun GuidePageHeader(
    title: String,
    subtitle: String?,
    headerTag: String,
    onBack: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp)
            .testTag(headerTag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back button's tag is derived from headerTag; for example, headerTag guide-detail
        // yields guide-detail-back.
        IconButton(onClick = onBack, modifier = Modifier.testTag("$headerTag-back")) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
        // This weighted column fills the space between the back button and trailing(), so the
        // trailing actions keep their natural width.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // Null and blank subtitles both drop the second line rather than leaving an empty gap.
            if (!subtitle.isNullOrBlank()) {
                Text(
                    text = subtitle,
                    color = TriptzColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        trailing()
    }
}

/** The rounded page body under a header. */
@Composable
fun GuidePageSurface(
    padding: Dp = 12.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A rounded, bordered card with 16 dp inner padding and 8 dp between children.
 * GuideTopSheetSurface builds on it.
 */
@Composable
fun GuideSurfaceCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The 20 dp shape is given to clip and border separately, so both must change together or the
    // border will not follow the corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(TriptzColors.backgroundPrimary)
            .border(1.dp, TriptzColors.borderLight, RoundedCornerShape(20.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A card whose first row is its title, subtitle and trailing text or content. */
@Composable
fun GuideTopSheetSurface(
    title: String,
    subtitle: String? = null,
    trailing: String? = null,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    GuideSurfaceCard(modifier = modifier) {
        // The closure is built from the header arguments and the content lambda. It is then
        // invoked with this card's ColumnScope as receiver, so it lays out inside the card.
        GuidePublicScreensGuideTopSheetSurfaceClosure(title, subtitle, trailing, trailingContent, content)(this)
    }
}

/**
 * Title and optional meta sit on the left, with a trailing slot on the right. A non-null
 * trailingContent takes precedence over the trailing string.
 */
@Composable
fun GuideSectionTitleRow(
    title: String,
    meta: String?,
    trailing: String?,
    trailingContent: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
            )
            // As with the header subtitle, meta is shown only when it is neither null nor blank.
            if (!meta.isNullOrBlank()) {
                Text(
                    text = meta,
                    color = TriptzColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (trailingContent != null) {
            trailingContent()
        } else {
            // Reached only when trailingContent is null. The trailing string, which may itself be
            // null, goes to GuidePageTrailingContent, and the lambda it returns is invoked here.
            GuidePageTrailingContent(trailing)()
        }
    }
}

/**
 * The 999 dp radius exceeds half of any chip height, and Compose clamps corner radii, so the chip
 * ends are always fully rounded.
 */
@Composable
fun GuideTagChip(
    label: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = label,
        color = TriptzColors.brandGreenDark,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(TriptzColors.brandGreenTint)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

@Composable
fun GuideThinDivider(modifier: Modifier = Modifier) {
    // A 1 dp full-width line in borderLight, the same color as the card borders.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(TriptzColors.borderLight),
    )
}

/** The floating action bar at the bottom of a guide page. */
@Composable
fun GuideBottomDock(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The solid white background hides content scrolling behind the dock. Children are spaced 12
    // dp apart and centered vertically.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
