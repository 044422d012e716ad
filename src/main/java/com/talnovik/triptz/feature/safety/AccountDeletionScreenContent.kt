/*
 * Draws the account-deletion screen from state holders that the caller creates and owns, so every
 * value shown or changed here is shared with code outside this class. The screen shows a top bar,
 * a notice card and an optional result card. Below them are an eligibility section, a digit-only
 * code field, a confirmation row, a status message and the final button. The button never deletes
 * anything itself; it only sets showFinalConfirmation, and whatever observes that flag takes the
 * next step.
 */
package com.talnovik.triptz.feature.safety

import android.content.Context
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor stores only callbacks, the repository, scope, context and MutableState
 * references. Writes made here, such as to code or confirmed, are seen by every other holder of
 * the same state.
 */
internal class AccountDeletionScreenContent(
    private val requestDismiss: () -> Unit,
    private val onOpenNotice: () -> Unit,
    private val deletionResult: MutableState<AccountDeletionRequestResult?>,
    private val onDeleted: () -> Unit,
    private val repository: SafetyRepository,
    private val scope: CoroutineScope,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val eligibility: MutableState<AccountDeletionEligibility?>,
    private val code: MutableState<String>,
    private val confirmed: MutableState<Boolean>,
    private val showFinalConfirmation: MutableState<Boolean>,
) {
    /**
     * The composable reads each state's value, so any write to one of them, from here or from the
     * caller, redraws the screen.
     */
    @Composable
    operator fun invoke() {
                Column(Modifier.fillMaxSize()) {
                    SafetyTopBar("注销账号", requestDismiss)
                    Column(
                        Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        SafetyCard { AccountDeletionNotice(onOpenNotice) }
                        // A non-null result adds its card and also disables both the code field
                        // and the final button below.
                        deletionResult.value?.let { result ->
                            SafetyCard { DeletionResultContent(result, onDeleted, repository, scope, context, busy, deletionResult, message) }
                        }
                        val status = eligibility.value
                        // The spinner shows only while both eligibility and message are null. If
                        // loading ends with a message but no status, the spinner stops and the
                        // button stays disabled.
                        if (status == null && message.value == null) CircularProgressIndicator()
                        status?.let {
                            // Blockers and warnings get separate cards, each only when its list is
                            // non-empty.
                            if (it.blockers.isNotEmpty()) SafetyCard { BlockersContent(it) }
                            if (it.warnings.isNotEmpty()) SafetyCard { WarningsContent(it) }
                        }
                        // The code is read once here, so the field and the button's length check
                        // use the same value.
                        val codeValue = code.value
                        // Pasting "12a3456789" keeps "123456".
                        OutlinedTextField(
                            value = codeValue,
                            // Only digits are kept, at most six of them
                            onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = deletionResult.value == null,
                            label = { Text("邮箱验证码") },
                            trailingIcon = { SafetyScreensAccountDeletionScreenClosure2x1x1x5(repository, scope, busy, message)() }
                        )
                        // The whole row toggles the flag, so tapping the text works as well as
                        // tapping the box.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { confirmed.value = !confirmed.value },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(confirmed.value, { confirmed.value = it })
                            Text("我理解数据删除后不可恢复，并确认永久注销")
                        }
                        val result = message.value
                        // Messages mentioning a failure are shown in the danger colour
                        if (result != null) Text(
                            result,
                            color = if (result.contains("失败")) TriptzColors.danger else TriptzColors.brandGreenDark
                        )
                        // Every condition must hold. For example, an eligible status, a ticked box
                        // and the code "12345" still leave the button disabled, because five
                        // digits fail the length check of six.
                        Button(
                            onClick = { showFinalConfirmation.value = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = deletionResult.value == null && status != null && status.eligible && confirmed.value && codeValue.length == 6 && !busy.value
                        ) { Text("确认注销账号") }
                    }
                }
    }
}
