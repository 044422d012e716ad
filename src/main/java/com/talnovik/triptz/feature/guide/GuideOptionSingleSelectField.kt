/*
 * Renders a single-choice dropdown whose current choice is owned by the caller: `selectedValue`
 * comes in, and picks go back out through `onSelectedValueChange`. The only state kept here is
 * whether the list is open. A header row shows the title and the current label and toggles the
 * list. Each option row reports its `code` and closes the list. Test tags on the box, trigger,
 * rows and check icon are all built from the `testTag` parameter.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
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
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

@Composable
internal fun GuideOptionSingleSelectField(
    title: String,
    selectedValue: String,
    options: List<GuideSupportOption>,
    testTag: String,
    onSelectedValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    errorText: String? = null,
) {
    // Kept inside this composable, so a parent cannot open or close the list, and it resets to
    // closed when the field leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition. If two options share a code, `associate` keeps the last
    // one's displayName.
    val labelByValue = options.associate { option -> option.code to option.displayName }
    // Falls back in order: matched label, then a non-blank placeholder, then the raw value, then a
    // fixed prompt. With options empty, value "X" and placeholder "Pick", the text is "Pick". With
    // a blank value and no placeholder, it is the prompt.
    val displayText = labelByValue[selectedValue]
        ?: placeholder?.takeIf { it.isNotBlank() }
        ?: selectedValue.ifBlank { "请选择" }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color.White)
                .testTag(testTag),
        ) {
            // Tapping anywhere on this row flips `expanded`. The same tap both opens and closes
            // the list.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded }
                    .padding(horizontal = 12.dp, vertical = 11.dp)
                    .testTag("$testTag-trigger"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = title,
                        color = TriptzColors.textTertiary,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = displayText,
                        color = if (selectedValue.isBlank()) TriptzColors.textTertiary else TriptzColors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Icon(
                    imageVector = Icons.Outlined.KeyboardArrowDown,
                    contentDescription = null,
                    tint = if (expanded) TriptzColors.brandGreen else TriptzColors.textTertiary,
                )
            }
            if (expanded) {
                // With no options, a single built-in option with code "Asia/Shanghai" is listed
                // instead. `labelByValue` is built from the real list, so picking it still shows
                // the placeholder or the raw code, not its displayName.
                val displayOptions = if (options.isEmpty()) {
                    listOf(GuideSupportOption(code = "Asia/Shanghai", displayName = "北京时间 Asia/Shanghai"))
                } else {
                    options
                }
                displayOptions.forEach { option ->
                    val selected = selectedValue == option.code
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The new code is reported before the list collapses. The caller
                                // must feed it back as `selectedValue` for the check mark and
                                // label to change.
                                onSelectedValueChange(option.code)
                                expanded = false
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                            .testTag("$testTag-option-${option.code}")
                            .semantics { stateDescription = if (selected) "selected" else "unselected" },
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            text = option.displayName,
                            modifier = Modifier.weight(1f),
                            color = if (selected) TriptzColors.brandGreenDark else TriptzColors.textPrimary,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        )
                        // The check icon and its tag appear only on the matching row. Tests can
                        // find the chosen code by this tag.
                        if (selected) {
                            TriptzBrandIcon(
                                icon = TriptzBrandIcons.Check,
                                contentDescription = null,
                                modifier = Modifier.testTag("$testTag-selected-${option.code}"),
                                tint = TriptzColors.brandGreen,
                            )
                        }
                    }
                }
            }
        }
        // Blank or null error text adds no row, so the column's 8.dp spacing is not used.
        errorText?.takeIf { it.isNotBlank() }?.let { text ->
            Text(
                text = text,
                color = TriptzColors.like,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
