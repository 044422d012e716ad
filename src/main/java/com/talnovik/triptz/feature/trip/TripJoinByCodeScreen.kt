/*
 * Screen for joining a trip by typing or pasting an invite code, then passing the extracted code
 * to onResolved. The input text and an optional error message live in two remembered states,
 * shared by submit, the first panel card's content and pasteFromClipboard. Submit and paste both
 * run the raw text through TripInviteToken.extractShareCode and treat a null or blank result as no
 * code. Paste only fills the field; the user must still tap the button to submit.
 */
package com.talnovik.triptz.feature.trip

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.talnovik.triptz.ui.theme.TriptzColors

@Composable
fun TripJoinByCodeScreen(
    onBack: () -> Unit,
    onResolved: (String) -> Unit,
) {
    val context = LocalContext.current
    // Remembered so typed text survives recomposition; the field starts empty.
    val inputState = remember { mutableStateOf("") }
    // Null means no error message is shown.
    val errorState = remember { mutableStateOf<String?>(null) }

    // Reads the state at click time, so it always checks the current input rather than a value
    // captured at composition.
    fun submit() {
        val token = TripInviteToken.extractShareCode(inputState.value)
        if (token.isNullOrBlank()) {
            errorState.value = "请输入有效的邀请码"
            return
        }
        // Cleared before the callback so an earlier error message does not stay visible.
        errorState.value = null
        onResolved(token)
    }

    TripSecondaryScaffold(
        title = "加入行程",
        onBack = onBack,
        modifier = Modifier.testTag("trip-join-by-code-page"),
        bottomBar = {
            TripFloatingCTA("下一步", "trip-join-by-code-submit", onClick = ::submit)
        },
    ) {
        TripPanelCard(
            title = "邀请码",
            content = { TripJoinByCodeScreenTripJoinByCodeScreenClosure2x1(context, inputState, errorState)(this) },
        )

        TripPanelCard(title = "怎么获取邀请码？") {
            Text(
                text = "对方可以在对方手机里找到邀请码",
                style = MaterialTheme.typography.bodyMedium,
                color = TriptzColors.textSecondary,
            )
        }
    }
}

/**
 * Fills the input with a share code found on the clipboard, or shows a toast when none is found.
 */
internal fun pasteFromClipboard(
    context: Context,
    inputState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = clipboard.primaryClip
    // An empty or missing clip yields null, which extractShareCode receives and which ends in the
    // toast branch.
    val text = if (clip != null && clip.itemCount > 0) {
        // coerceToText gives text even for non-text items, so a copied link can still yield a
        // code.
        clip.getItemAt(0)?.coerceToText(context)?.toString()
    } else {
        null
    }
    val extractedToken = TripInviteToken.extractShareCode(text)
    if (extractedToken.isNullOrBlank()) {
        Toast.makeText(context, "剪贴板里没有识别到邀请口令", Toast.LENGTH_SHORT).show()
    } else {
        // Replaces the whole input rather than appending, and clears any earlier error.
        inputState.value = extractedToken
        errorState.value = null
    }
}
