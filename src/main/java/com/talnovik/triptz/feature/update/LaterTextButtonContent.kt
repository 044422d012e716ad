/*
 * Fixed label shown inside a row-scoped button for putting off the update.
 */
package com.talnovik.triptz.feature.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.LaterTextButtonContent() {
    Text("稍后")
}
