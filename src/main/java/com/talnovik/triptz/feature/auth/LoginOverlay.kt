/*
 * Shows a bottom sheet over a dimmed backdrop where a user enters a phone number, requests an SMS
 * code and logs in. The required agreements are loaded from AuthRepository when the sheet appears
 * and again on each retry. Login stays disabled until every loaded agreement is ticked, and their
 * revision ids are sent with the login call. Sending a code starts a 60-second countdown that a
 * LaunchedEffect drives one second per restart, and one shared busy flag blocks both sending and
 * submitting while either request runs.
 */
package com.talnovik.triptz.feature.auth

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.feature.appdocuments.AppDocumentWebViewSheet
import com.talnovik.triptz.feature.appdocuments.OpenAppDocumentDetail
import com.talnovik.triptz.feature.appdocuments.toDocumentLink
import com.talnovik.triptz.ui.brand.TriptzBrandIcon
import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.component.BrandButton
import com.talnovik.triptz.ui.copy.MobileUxCopy
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Seconds to wait before another code can be requested; set only after a send succeeds.
 */
private const val SmsResendSeconds = 60

/**
 * SMS login sheet: phone number, code, and the required agreements, each ticked on its own. A
 * successful login is handed to [onLoginSuccess]; recording the session is left to the caller.
 */
@Composable
fun LoginOverlay(
    authRepository: AuthRepository,
    umengSdkManager: UmengSdkManager?,
    onClose: () -> Unit,
    onLoginSuccess: (LoginResult?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Scope tied to this composition; the send and login coroutines are cancelled if the sheet
    // leaves the screen.
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Null means the agreements have not loaded (or failed to load), which keeps login disabled;
    // an empty list means none are required.
    var consents by remember { mutableStateOf<List<OpenAppDocumentDetail>?>(null) }
    // Keys of ticked agreements; a set, so ticking twice cannot add a duplicate.
    var acceptedKeys by remember { mutableStateOf(emptySet<String>()) }
    // Remaining cooldown; zero means a code may be requested.
    var resendSeconds by remember { mutableIntStateOf(0) }
    // Shared by send and login, so neither can start while the other is running.
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Bumped by the retry button only to restart the agreement-loading effect.
    var reloadKey by remember { mutableIntStateOf(0) }
    // Agreement currently shown in the document sheet; null hides it.
    var presentedDocument by remember { mutableStateOf<OpenAppDocumentDetail?>(null) }

    // System back closes the sheet the same way as the close button, even while a request is
    // running.
    BackHandler(onBack = onClose)

    // Keyed on reloadKey, so bumping it reloads the agreements; on failure consents stays as it
    // was and the error drives the retry button.
    LaunchedEffect(authRepository, reloadKey) {
        runCatching { authRepository.getRequiredConsents() }
            .onSuccess { consents = it }
            .onFailure { error = it.toUserMessage("协议加载失败，请重试") }
    }
    // Counts down a second at a time after a code is sent; the code can be sent again at zero.
    LaunchedEffect(resendSeconds) {
        // Each decrement changes the key and restarts this effect, so one launch handles one
        // second: 60 becomes 0 after 60 restarts, and the effect then does nothing until the next
        // send.
        if (resendSeconds > 0) {
            delay(1_000)
            resendSeconds -= 1
        }
    }

    // An empty list when not loaded, so the rows and revision ids below need no null checks.
    val requiredConsents = consents.orEmpty()
    // The phone field keeps only digits, so a length of 11 means 11 digits.
    val canSendCode = phone.length == 11 && resendSeconds == 0 && !busy
    // With an empty agreement list, all() is true, so only the phone, code and a finished load are
    // needed.
    val canSubmit = phone.length == 11 && code.isNotBlank() && consents != null &&
        requiredConsents.all { it.key in acceptedKeys } && !busy

    // Runs in the remembered scope; runCatching turns any failure into the error text, so busy is
    // always reset afterwards.
    val sendCode: () -> Unit = {
        scope.launch {
            busy = true
            // A failed agreement load keeps its error, and with it the retry button, instead of
            // being hidden by a send.
            if (consents != null) error = null
            runCatching { authRepository.sendSmsCode(phone) }
                .onSuccess {
                    // Starting the countdown also disables the send button through canSendCode.
                    resendSeconds = SmsResendSeconds
                    // The notice stays shown after later failures; only the error text changes.
                    notice = MobileUxCopy.smsCodeSentNotice(phone)
                }
                .onFailure { error = it.toUserMessage("验证码发送失败，请重试") }
            busy = false
        }
    }
    // Login uses the same busy guard and error handling as sendCode.
    val submit: () -> Unit = {
        scope.launch {
            busy = true
            error = null
            // Every required revision id is sent; canSubmit has already checked that each one is
            // ticked, so they match what the user accepted.
            runCatching { authRepository.login(phone, code, requiredConsents.map { it.revisionId }) }
                // The shell binds the push alias once the session is committed.
                .onSuccess { result -> onLoginSuccess(result) }
                .onFailure { error = it.toUserMessage("登录失败，请重试") }
            // Also reset after success, in case the caller keeps the sheet on screen.
            busy = false
        }
    }

    // The dimmed backdrop swallows taps so nothing beneath reacts while the sheet is up.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.40f))
            .pointerInput(Unit) {}
            .testTag("login-overlay"),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Anchored at the bottom by the backdrop's BottomCenter alignment, with only the top
        // corners rounded.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = TriptzColors.backgroundPrimary,
        ) {
            // The caller's modifier is applied to this inner scrolling column, not to the
            // backdrop.
            Column(
                modifier = modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "手机号登录",
                        modifier = Modifier.weight(1f),
                        color = TriptzColors.textPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold,
                    )
                    IconButton(onClick = onClose, modifier = Modifier.testTag("login-close")) {
                        TriptzBrandIcon(
                            icon = TriptzBrandIcons.Close,
                            contentDescription = "关闭登录",
                            tint = TriptzColors.textSecondary,
                        )
                    }
                }
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.filter(Char::isDigit).take(11) },
                    modifier = Modifier.fillMaxWidth().testTag("login-phone"),
                    label = { Text("手机号") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth().testTag("login-code"),
                    label = { Text("验证码") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    trailingIcon = {
                        TextButton(
                            onClick = sendCode,
                            enabled = canSendCode,
                            modifier = Modifier.testTag("login-send-code"),
                        ) {
                            // During the cooldown the button shows the remaining seconds and is
                            // disabled.
                            Text(if (resendSeconds > 0) "${resendSeconds}s 后重发" else "获取验证码")
                        }
                    },
                )
                // Each agreement is ticked on its own; its name opens the document.
                requiredConsents.forEach { document ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Toggling adds or removes this document's key; the keys decide canSubmit.
                        Checkbox(
                            checked = document.key in acceptedKeys,
                            onCheckedChange = { checked ->
                                acceptedKeys = if (checked) acceptedKeys + document.key else acceptedKeys - document.key
                            },
                            modifier = Modifier.testTag("login-consent-${document.key}"),
                        )
                        Text(
                            text = "我已阅读并同意",
                            color = TriptzColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        TextButton(
                            onClick = { presentedDocument = document },
                            modifier = Modifier.testTag("login-consent-${document.key}-document"),
                        ) {
                            // Only the name opens the document; the checkbox is the only way to
                            // accept.
                            Text("《${document.name}》")
                        }
                    }
                }
                // Success notice from a code send, shown in the brand green.
                notice?.let {
                    Text(
                        text = it,
                        modifier = Modifier.testTag("login-notice"),
                        color = TriptzColors.brandGreenDark,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Any failed load, send or login message; each new attempt replaces it.
                error?.let {
                    Text(
                        text = it,
                        modifier = Modifier.testTag("login-error"),
                        color = TriptzColors.danger,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Without the agreements no login is possible, so a failed load can be retried.
                if (consents == null && error != null) {
                    // Clearing the error first hides this button until the next load fails again.
                    TextButton(
                        onClick = {
                            error = null
                            reloadKey += 1
                        },
                    ) {
                        Text("重新加载协议")
                    }
                }
                // Disabled by canSubmit, which already includes the busy flag.
                BrandButton(
                    text = if (busy) "请稍候" else "登录",
                    onClick = submit,
                    modifier = Modifier.testTag("login-submit"),
                    enabled = canSubmit,
                )
            }
        }
    }

    // Placed after the backdrop Box, so it is drawn above the sheet; dismissing it only clears
    // presentedDocument.
    presentedDocument?.let { document ->
        AppDocumentWebViewSheet(
            document = document.key.toDocumentLink(),
            onDismiss = { presentedDocument = null },
            tag = "login-document",
            contentUrl = document.contentUrl,
            contentSha256 = document.contentSha256,
        )
    }
}
