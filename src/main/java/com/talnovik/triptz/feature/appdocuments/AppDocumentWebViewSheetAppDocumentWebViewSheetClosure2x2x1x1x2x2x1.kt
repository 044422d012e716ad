/*
 * A composable function object for the error card. It lays out a column, centered horizontally,
 * with a danger-tinted error icon over centered text. As a class it is created with the message
 * and then invoked from a composable scope, for example Closure(error)().
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.theme.TriptzColors

// Content of the document sheet's error card: an error icon above the message.
internal class AppDocumentWebViewSheetAppDocumentWebViewSheetClosure2x2x1x1x2x2x1(
    private val error: String,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The spacing of 8dp separates the icon from the text inside the card's padding.
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The contentDescription is null because the icon is decorative and the text below
            // carries the message.
            TriptzBrandIcon(
                icon = TriptzBrandIcons.Error,
                contentDescription = null,
                tint = TriptzColors.danger,
            )
            // Center alignment keeps a message that wraps over several lines centered under the
            // icon.
            Text(
                text = error,
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
