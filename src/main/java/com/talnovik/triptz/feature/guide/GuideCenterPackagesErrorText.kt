/*
 * Shows the error held in a shared MutableState as bold small text in TriptzColors.like.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import com.talnovik.triptz.ui.theme.TriptzColors

@Composable
fun ColumnScope.GuideCenterPackagesErrorText(
    errorMessage: MutableState<String?>,
) {
    // Reading value during composition subscribes this Text, so setting the state elsewhere
    // recomposes it. A null value shows as an empty string.
    Text(
        errorMessage.value.orEmpty(),
        color = TriptzColors.like,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.bodySmall,
    )
}
