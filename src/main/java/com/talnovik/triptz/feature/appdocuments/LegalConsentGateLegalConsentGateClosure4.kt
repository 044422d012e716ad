/*
 * Draws a legal-consent screen as a composable function object whose state lives in MutableState
 * holders supplied by the caller, so reads and writes here are shared with whoever created them.
 * Documents not yet accepted are listed as buttons that select a document, its URL and its hash
 * for display. A checkbox sets the agreement flag, and the submit button sends the pending
 * revision ids to a launched coroutine block that receives the busy, accepted and error holders.
 * When an error is present, a retry button increments the reload counter.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.theme.TriptzColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The status, scope, repository and callback stay fixed for the life of this instance, so a
 * changed status needs a new instance rather than a recomposition.
 */
internal class LegalConsentGateLegalConsentGateClosure4(
    private val current: LegalConsentStatus?,
    private val scope: CoroutineScope,
    private val repository: AppDocumentRepository,
    private val onAccepted: () -> Unit,
    private val errorState: MutableState<String?>,
    private val presentedDocumentState: MutableState<AppDocumentLink?>,
    private val presentedDocumentUrlState: MutableState<String?>,
    private val presentedDocumentSha256State: MutableState<String?>,
    private val agreedState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val acceptedState: MutableState<Boolean>,
    private val reloadKeyState: MutableState<Int>,
) : @Composable () -> Unit {

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    @Composable
    override fun invoke() {
        // These delegates read and write the shared holders on each recomposition, so the error
        // and busy values the coroutine block sets show up here directly.
        val error by errorState
        var presentedDocument by presentedDocumentState
        var presentedDocumentUrl by presentedDocumentUrlState
        var presentedDocumentSha256 by presentedDocumentSha256State
        var agreed by agreedState
        val busy by busyState
        var reloadKey by reloadKeyState

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 56.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "协议与隐私政策已更新",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "请阅读当前生效版本并明确同意后继续使用。未同意前不会进入业务页面。",
                color = TriptzColors.textSecondary,
            )

            // The spinner shows only while no status has arrived and no error is set; once an
            // error is set it hides and the retry button appears instead.
            if (current == null && error == null) {
                CircularProgressIndicator()
            }

            // A null status lists nothing; otherwise each document with accepted false gets a
            // button, and a click sets all three presented-document holders together from that one
            // document.
            current?.documents
                ?.filterNot { it.accepted }
                ?.forEach { document ->
                    TextButton(
                        onClick = {
                            presentedDocument = document.documentKey.toDocumentLink()
                            presentedDocumentUrl = document.contentUrl
                            presentedDocumentSha256 = document.contentSha256
                        },
                        // Invoked inside a lambda: the closure class has no Function bridge at run time.
                        content = { LegalConsentGateLegalConsentGateClosure4x1x2x2(document)(this) },
                    )
                }

            // The whole row toggles agreed, so tapping the label flips the box as well; the
            // checkbox itself writes the value it reports.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { agreed = !agreed },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = agreed,
                    onCheckedChange = { agreed = it },
                )
                Text("我已逐项阅读并同意上述当前版本")
            }

            error?.let {
                Text(
                    text = it,
                    color = TriptzColors.danger,
                )
            }

            // The ids are built when the button is clicked, from the status captured at
            // construction. For example, three documents with one accepted give two revision ids,
            // and a null status gives an empty list. The button is enabled only when a status is
            // present, it requires consent, the box is checked and busy is false, so a true busy
            // value blocks a second submit.
            Button(
                onClick = {
                    // Submits acceptance for every revision that is still pending.
                    val ids = current?.documents
                        ?.filterNot { it.accepted }
                        ?.map { it.currentRevisionId } ?: emptyList()
                    scope.launch(
                        block = LegalConsentGateLegalConsentGateClosure4x1x6x1x1(
                            busyState,
                            repository,
                            ids,
                            onAccepted,
                            acceptedState,
                            errorState,
                        ),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = current != null && current.requiresConsent && agreed && !busy,
                content = { with(LegalConsentGateLegalConsentGateClosure4x1x7(busyState)) { invoke() } },
            )

            // The retry button appears only while an error is set, and each tap adds one to the
            // shared reload counter.
            if (error != null) {
                TextButton(
                    onClick = { reloadKey += 1 },
                ) {
                    Text("重新获取当前文档版本")
                }
            }

            // This footer text is fixed and does not depend on any state.
            Text(
                text = "客户端版本 1.1.10",
                color = TriptzColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
