/*
 * Emits one InlineTagChip per tag, in list order, all with the same tone. Each chip's remove
 * lambda is remembered per tag and calls onRemoveTag with that tag's text.
 */
package com.talnovik.triptz.ui.component

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

// Renders one removable chip per tag inside the editor's flow row.
internal class InlineTagEditorInlineTagEditorClosure3x4(
    private val tags: List<String>,
    private val testTag: String,
    private val chipTone: InlineTagChipTone,
    private val onRemoveTag: (String) -> Unit
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(flowRowScope: FlowRowScope) {
        tags.forEachIndexed { index, tag ->
            val onRemove = remember(onRemoveTag, tag) {
                { onRemoveTag(tag) }
            }
            // Chip test tags come from the list index, so testTag "tags" gives "tags-chip-1" for
            // the second chip, even when two tags share the same text.
            InlineTagChip(
                text = tag,
                testTag = "${testTag}-chip-$index",
                tone = chipTone,
                onRemove = onRemove
            )
        }
    }
}
