/*
 * Renders a card field for picking several administrative regions: a tappable trigger row opens a
 * picker sheet, and the chosen codes are listed below it as removable chips. The field holds no
 * selection of its own. The caller supplies selectedCodes and selectedDisplayNames, picks leave
 * through onAddSelection and removals through onRemoveCode, so the caller must update its lists
 * before any change shows. The only local state is whether the picker sheet is open, and every
 * test tag is built from the caller's testTag.
 */
package com.talnovik.triptz.feature.region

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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

@Composable
fun AdministrativeRegionMultiSelectField(
    title: String,
    selectedCodes: List<String>,
    selectedDisplayNames: Map<String, String>,
    testTag: String,
    loadOptions: suspend (String?, String?, Int?) -> List<OpenAdministrativeRegionOption>,
    onAddSelection: (List<OpenAdministrativeRegionOption>) -> Unit,
    onRemoveCode: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Plain remember keeps the flag across recompositions only, so the sheet starts closed again
    // if this field leaves the composition.
    var showPicker by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White)
            .padding(12.dp)
            .testTag(testTag),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Clip comes before clickable so the ripple follows the rounded shape. Clickable comes
        // before padding so the padded area is tappable too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable { showPicker = true }
                .background(TriptzColors.backgroundPrimary)
                .padding(horizontal = 14.dp, vertical = 12.dp)
                .testTag("$testTag-trigger"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Plus,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = TriptzColors.brandGreen,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    text = title,
                    color = TriptzColors.textTertiary,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The prompt text switches once at least one code is selected, so the same trigger
                // reads as "add" at first and as "add more" afterwards.
                Text(
                    text = if (selectedCodes.isEmpty()) "添加服务地区" else "继续添加地区",
                    color = TriptzColors.textPrimary,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Medium,
                )
            }
            TriptzBrandIcon(
                icon = TriptzBrandIcons.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = TriptzColors.textTertiary,
            )
        }
        // With no codes selected, a placeholder tagged "-empty" takes the place of the chip list.
        if (selectedCodes.isEmpty()) {
            Text(
                text = "尚未选择服务地区",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp)
                    .testTag("$testTag-empty"),
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips follow the order of selectedCodes. A code with no display name shows as
                // its raw code, so code "A1" absent from the map gets a chip labelled "A1". If a
                // code appears twice, two chips get the same tag, and both remove that one code.
                selectedCodes.forEach { code ->
                    val displayName = selectedDisplayNames[code] ?: code
                    AdministrativeRegionChip(
                        label = displayName,
                        testTag = "$testTag-chip-$code",
                        onRemove = { onRemoveCode(code) },
                    )
                }
            }
        }
    }

    // The sheet sits outside the card's Column. It is hidden only through onDismiss resetting
    // showPicker; onSelect is passed straight through and does not close it here.
    if (showPicker) {
        AdministrativeRegionPickerSheet(
            null,
            null,
            optionAccessibilityPrefix = testTag,
            loadOptions = loadOptions,
            onSelect = onAddSelection,
            onDismiss = { showPicker = false },
        )
    }
}

/**
 * Shows one selected region as a full-width tinted row with a label and a close icon; the caller's
 * onRemove runs when the icon is tapped.
 */
@Composable
private fun AdministrativeRegionChip(
    label: String,
    testTag: String,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(TriptzColors.brandGreen.copy(alpha = 0.10f))
            .padding(horizontal = 12.dp, vertical = 9.dp)
            .testTag(testTag),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weight lets the label fill the space left beside the icon, so the icon stays at the
        // end. Long names wrap to two lines and then end in an ellipsis.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = TriptzColors.brandGreenDark,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // Padding comes after clickable, so the tap target is 15 + 2×5 = 25 dp while the glyph
        // stays 15 dp. The 999 dp corner radius makes the ripple circular.
        TriptzBrandIcon(
            icon = TriptzBrandIcons.Close,
            contentDescription = null,
            modifier = Modifier
                .clip(RoundedCornerShape(999.dp))
                .clickable(onClick = onRemove)
                .padding(5.dp)
                .size(15.dp)
                .testTag("$testTag-remove"),
            tint = TriptzColors.textTertiary,
        )
    }
}
