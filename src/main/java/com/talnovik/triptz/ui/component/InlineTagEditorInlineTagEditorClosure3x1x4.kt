/*
 * Wraps a fixed label string as composable row content and draws it as semibold text.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Label content of the tag editor's add button.
internal class InlineTagEditorInlineTagEditorClosure3x1x4(
    private val addButtonText: String
) : @Composable (RowScope) -> Unit {
    /**
     * Implements the composable RowScope function type, so an instance can be passed wherever
     * button content lambdas are expected.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            text = addButtonText,
            fontWeight = FontWeight.SemiBold
        )
    }
}
