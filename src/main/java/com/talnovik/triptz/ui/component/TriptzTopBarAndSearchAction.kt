/*
 * Draws a full-width header row with a bold title on the left and optional trailing action content
 * on the right, placed below the status bar. SearchActionButton is a ready-made search icon button
 * that callers can place in that trailing slot. Test tags on the title and the search button let
 * UI tests find both.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzDimens

@Composable
fun TriptzTopBar(
    title: String,
    modifier: Modifier = Modifier,
    actions: (@Composable () -> Unit)? = null,
) {
    // fillMaxWidth comes first so SpaceBetween has the whole width to spread children. The status
    // bar inset is applied before the 14.dp vertical padding, so that padding is added on top of
    // the inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = TriptzDimens.screenHorizontalPadding, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF18181B),
            modifier = Modifier.testTag("top-bar-title"),
        )
        // When actions is null, nothing is emitted and the title is the only child, so
        // SpaceBetween leaves it at the start edge.
        actions?.invoke()
    }
}

@Composable
fun SearchActionButton(onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier.testTag("top-bar-search"),
    ) {
        // The icon has no visible text, so this content description is the label that screen
        // readers announce for the button.
        Icon(Icons.Default.Search, contentDescription = "搜索")
    }
}
