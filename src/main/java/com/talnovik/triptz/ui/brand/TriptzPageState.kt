/*
 * Renders a centered state panel with an optional illustration taken from the presentation's kind,
 * a bold title, a secondary description and an optional pill-shaped button. The layout value is
 * turned into sizes through resolveSpec. Full also fills the whole available size and uses a
 * larger title, while Section and Compact fill only the width. Every inner test tag is built from
 * the single testTag parameter plus a suffix, so tests can find each part. When the presentation
 * reports indeterminate progress, the whole column is announced to accessibility services as an
 * indeterminate progress bar.
 */
package com.talnovik.triptz.ui.brand

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

@Composable
fun TriptzPageState(
    presentation: TriptzStatePresentation,
    modifier: Modifier = Modifier,
    layout: TriptzPageStateLayout = TriptzPageStateLayout.Full,
    action: TriptzPageStateAction? = null,
    actionTag: String? = null,
    showIllustration: Boolean = true,
    testTag: String = "triptz-page-state",
) {
    // All sizes below come from this spec; for example, Compact gives a 104 dp illustration and a
    // 208 dp minimum height.
    val spec = layout.resolveSpec()
    // Exposes the state as an indeterminate progress indicator to accessibility services.
    val progressSemantics =
        if (presentation.isIndeterminateProgress) {
            Modifier.semantics {
                progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
            }
        } else {
            Modifier
        }
    // Full fills both dimensions, so Arrangement.Center centers the content on the screen, while
    // the other layouts only grow vertically to the spec's minimum height.
    val fillModifier =
        if (layout == TriptzPageStateLayout.Full) {
            Modifier.fillMaxSize()
        } else {
            Modifier.fillMaxWidth()
        }

    // The minimum height is applied before the padding, so it includes the padding: Full keeps at
    // least 360 dp in total, leaving 280 dp inside its 40 dp top and bottom padding.
    Column(
        modifier =
            modifier
                .then(fillModifier)
                .heightIn(min = spec.minimumHeight)
                .then(progressSemantics)
                .padding(horizontal = spec.horizontalPadding, vertical = spec.verticalPadding)
                .testTag(testTag),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        if (showIllustration) {
            // The image is decorative, with a null contentDescription, so screen readers read only
            // the title and description; Fit keeps its aspect ratio inside the square size.
            Image(
                painter = painterResource(presentation.kind.illustrationRes),
                contentDescription = null,
                modifier =
                    Modifier
                        .size(spec.illustrationSize)
                        .testTag("$testTag-illustration"),
                contentScale = ContentScale.Fit,
            )
        }

        // The top padding separates the text from the illustration and still applies when the
        // illustration is hidden; the width cap keeps lines at most 420 dp wide even in a wide
        // Full column.
        Column(
            modifier = Modifier.padding(top = spec.contentSpacing).widthIn(max = 420.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Full uses titleLarge, and any other layout steps down to titleMedium.
            Text(
                text = presentation.title,
                modifier = Modifier.testTag("$testTag-title"),
                color = TriptzColors.textPrimary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style =
                    if (layout == TriptzPageStateLayout.Full) {
                        MaterialTheme.typography.titleLarge
                    } else {
                        MaterialTheme.typography.titleMedium
                    },
            )
            Text(
                text = presentation.description,
                modifier = Modifier.testTag("$testTag-description"),
                color = TriptzColors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // With the defaults and no actionTag, the button's tag is triptz-page-state-action.
        if (action != null) {
            // A 999 dp corner radius is larger than half of any plausible button height, so the
            // ends are fully rounded; the height is kept at 48 dp or more.
            Button(
                onClick = action.onClick,
                modifier =
                    Modifier
                        .padding(top = spec.contentSpacing)
                        .heightIn(min = 48.dp)
                        .testTag(actionTag ?: "$testTag-action"),
                shape = RoundedCornerShape(999.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = TriptzColors.brandGreenDark,
                        contentColor = Color.White,
                    ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
            ) {
                Text(
                    text = action.label,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
