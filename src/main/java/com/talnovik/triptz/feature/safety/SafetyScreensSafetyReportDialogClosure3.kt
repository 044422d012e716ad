/*
 * Draws the safety report dialog's submit button as a composable lambda object and, on click,
 * starts the submission in the given coroutine scope. The button is enabled only while a
 * repository exists, a reason is selected and busyState is false. submit() checks the first two
 * again when clicked. The work itself is handed to SafetyScreensSafetyReportDialogClosure3x1x1x1,
 * which gets the same MutableState holders the dialog reads for busy, error, policy, description,
 * evidence, fingerprint and trace id.
 */
package com.talnovik.triptz.feature.safety

import android.content.Context
import android.net.Uri

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SafetyScreensSafetyReportDialogClosure3(
    private val repository: SafetyRepository?,
    private val scope: CoroutineScope,
    private val lastAttemptFingerprintState: MutableState<String?>,
    private val clientTraceIdState: MutableState<String>,
    private val context: Context,
    private val targetType: Int,
    private val targetId: String,
    private val onSubmitted: (String) -> Unit,
    private val selectedReasonState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val policyState: MutableState<SafetyReportPolicy?>,
    private val descriptionState: MutableState<String>,
    private val evidenceUrisState: MutableState<List<Uri>>,
    private val uploadedEvidenceIdsState: MutableState<Map<Uri, String>>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // enabled is recomputed from the state values on each recomposition. While busyState is
        // true the button is disabled, so a second click cannot start another launch. The label
        // also reads busyState.
        Button(
            onClick = { submit() },
            modifier = Modifier.testTag("safety-report-submit"),
            enabled = repository != null && selectedReasonState.value != null && !busyState.value,
            content = { SafetyScreensSafetyReportDialogClosure3x2(busyState)(this) },
        )
    }

    // Does nothing until a reason is selected and a repository is available.
    private fun submit() {
        val reason = selectedReasonState.value ?: return
        val repo = repository ?: return
        // The reason and the non-null repo are captured as values here, so changing the selected
        // reason later does not affect this launch. The state holders are passed by reference.
        val block = SafetyScreensSafetyReportDialogClosure3x1x1x1(
                reason,
                busyState,
                errorState,
                policyState,
                descriptionState,
                evidenceUrisState,
                lastAttemptFingerprintState,
                clientTraceIdState,
                uploadedEvidenceIdsState,
                repo,
                targetType,
                targetId,
                context,
                onSubmitted,
            )
        // This runs in the caller's scope, so the submission's lifetime follows that scope rather
        // than the button. The block receives the launched coroutine's CoroutineScope.
        scope.launch { block(this) }
    }
}
