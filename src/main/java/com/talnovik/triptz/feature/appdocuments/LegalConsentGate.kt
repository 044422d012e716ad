/*
 * Holds a private button-content lambda rendering the Chinese label for checking again.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val checkLegalConsentNetworkText: @Composable RowScope.() -> Unit = { Text("重新检查") }
