/*
 * Supplies composable column content for the region sheet: a full-width, bold, secondary-colour
 * label showing clearActionTitle. A tap on the label calls onClear and then closeSheet, which
 * receives the dismiss callback and the keyword and discovery-list state. Because the instance is
 * itself a @Composable function of ColumnScope, it can be passed wherever column content is
 * expected.
 */
package com.talnovik.triptz.feature.region

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

internal class AdministrativeRegionPickerSheetAdministrativeRegionPickerSheetClosure5x2x2x4(
    private val onClear: () -> Unit,
    private val onDismiss: () -> Unit,
    private val optionAccessibilityPrefix: String,
    private val clearActionTitle: String,
    private val keyword: MutableState<String>,
    private val discoveryOptions: MutableState<List<OpenAdministrativeRegionOption>>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Modifier order matters here. clip comes before clickable, so the press ripple follows the
     * 14.dp rounded corners. padding comes after clickable, so the 12.dp by 11.dp inset is part of
     * the touch area.
     */
    @Composable
    override fun invoke(
        regionSheetSection: ColumnScope,
    ) {
        // Tapping clears the selection and then closes the sheet.
        Text(
            text = clearActionTitle,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .clickable {
                    // onClear runs first. If it throws, closeSheet is never reached and the sheet
                    // stays open.
                    onClear()
                    // The test tag adds -clear to the prefix, so a prefix of region-picker gives
                    // region-picker-clear.
                    closeSheet(
                        onDismiss = onDismiss,
                        keyword = keyword,
                        discoveryOptions = discoveryOptions,
                    )
                }
                .padding(horizontal = 12.dp, vertical = 11.dp)
                .testTag("$optionAccessibilityPrefix-clear"),
            color = TriptzColors.textSecondary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
