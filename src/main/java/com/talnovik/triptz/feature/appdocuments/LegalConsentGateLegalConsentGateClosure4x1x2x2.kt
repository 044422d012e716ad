/*
 * A composable object that serves as a button's RowScope content. invoke ignores the scope and
 * draws one Text.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of a pending document's button: its name and current version.
internal class LegalConsentGateLegalConsentGateClosure4x1x2x2(
    private val document: LegalConsentDocumentStatus,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        // With the name A and the label v3 the text reads A（v3）, using full-width parentheses.
        Text("${document.documentName}（${document.currentVersionLabel}）")
    }
}
