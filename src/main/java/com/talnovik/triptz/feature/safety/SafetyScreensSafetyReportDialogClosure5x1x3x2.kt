/*
 * Draws the evidence button's label inside a Row as attached evidence URIs against the policy's
 * maxEvidenceFiles, for example 2/5. It recomposes whenever evidenceUrisState changes.
 */
package com.talnovik.triptz.feature.safety

import android.net.Uri

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SafetyScreensSafetyReportDialogClosure5x1x3x2(
    private val activePolicy: SafetyReportPolicy,
    private val evidenceUrisState: MutableState<List<Uri>>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text("添加证据（${evidenceUrisState.value.size}/${activePolicy.maxEvidenceFiles}）")
    }
}
