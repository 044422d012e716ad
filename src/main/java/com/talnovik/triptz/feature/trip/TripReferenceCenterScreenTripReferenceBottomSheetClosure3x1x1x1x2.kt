/*
 * Shows one error message, held from construction, as bold small label text in the theme's danger
 * colour, padded 12dp horizontally and 10dp vertically.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors

internal class TripReferenceCenterScreenTripReferenceBottomSheetClosure3x1x1x1x2(
    private val errorMessage: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = errorMessage,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = TriptzColors.danger,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }

}
