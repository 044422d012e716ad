/*
 * Wraps a composable lambda so it can be called with a ColumnScope, which it ignores.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class GuidePageSurfaceContent(
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
          content()
      }
}
