/*
 * Renders the submit button's label, showing one text while busy is true and another otherwise, so
 * the label updates when the shared busy state changes.
 */
package com.talnovik.triptz.feature.safety

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SafetyScreensSafetyReportDialogClosure3x2(private val busy: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        Text(if (busy.value) "\u63d0\u4ea4\u4e2d" else "\u63d0\u4ea4\u4e3e\u62a5")
    }
}
