// The host's launcher, standing in for a device: what the screen shows, read from the Compose semantics tree.
package com.talnovik.triptz.stubs.launcher

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState

/**
 * One line per node that says something (role, #tag, texts, field value, description, state),
 * indented under the nearest such ancestor; nodes scrolled or clipped out of sight are counted,
 * not listed. Every window (a dialog, a popup) is its own block.
 */
object Screen {
    /** [roots]: the merged root node of each window. */
    fun render(roots: List<SemanticsNode>): String {
        if (roots.isEmpty()) return "  (no window)"
        return buildString {
            roots.forEachIndexed { index, root ->
                if (roots.size > 1) appendLine("  -- window ${index + 1} of ${roots.size} --")
                var hidden = 0
                fun walk(node: SemanticsNode, depth: Int) {
                    // Bounds alone decide, so a node with width and height counts as shown even
                    // where a dialog or another node covers it, while on a device it would be out
                    // of sight.
                    val visible = node.boundsInRoot.width > 0f && node.boundsInRoot.height > 0f
                    val label = describe(node)
                    if (label != null && !visible) hidden++
                    val printed = label != null && visible
                    if (printed) appendLine("  " + "  ".repeat(depth) + label)
                    node.children.forEach { walk(it, if (printed) depth + 1 else depth) }
                }
                walk(root, 0)
                if (hidden > 0) appendLine("  ($hidden more out of sight)")
            }
        }.trimEnd('\n')
    }

    /** Null for a node with nothing to say (a plain layout). */
    fun describe(node: SemanticsNode): String? {
        val config = node.config
        val parts = mutableListOf<String>()
        val role = config.getOrNull(SemanticsProperties.Role)?.toString()
        val editable = config.getOrNull(SemanticsProperties.EditableText)
        when {
            role != null -> parts += role
            editable != null -> parts += "TextField"
            config.contains(SemanticsProperties.IsDialog) -> parts += "Dialog"
            config.contains(SemanticsProperties.IsPopup) -> parts += "Popup"
        }
        config.getOrNull(SemanticsProperties.TestTag)?.let { parts += "#$it" }
        config.getOrNull(SemanticsProperties.Text)?.map { it.text }?.filter { it.isNotBlank() }
            ?.forEach { parts += quote(it) }
        if (editable != null) parts += "= " + quote(editable.text)
        config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { parts += "desc " + quote(it) }
        config.getOrNull(SemanticsProperties.StateDescription)?.let { parts += "(${it})" }
        config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.let {
            val span = it.range.endInclusive - it.range.start
            parts += if (span <= 0f) "progress" else "progress ${((it.current - it.range.start) / span * 100).toInt()}%"
        }
        config.getOrNull(SemanticsProperties.Error)?.let { parts += "error " + quote(it) }
        if (parts.isEmpty() && !config.contains(SemanticsActions.OnClick)) return null
        if (role == null && editable == null && config.contains(SemanticsActions.OnClick)) parts += "clickable"
        when (config.getOrNull(SemanticsProperties.ToggleableState)) {
            ToggleableState.On -> parts += "checked"
            ToggleableState.Off -> parts += "unchecked"
            ToggleableState.Indeterminate -> parts += "partly checked"
            null -> {}
        }
        if (config.getOrNull(SemanticsProperties.Selected) == true) parts += "selected"
        if (config.getOrNull(SemanticsProperties.Focused) == true) parts += "focused"
        if (config.contains(SemanticsProperties.Password)) parts += "password"
        if (config.contains(SemanticsProperties.Disabled)) parts += "disabled"
        return parts.joinToString(" ")
    }

    private fun quote(text: String) = "\"" + text.replace("\n", "\\n") + "\""
}
