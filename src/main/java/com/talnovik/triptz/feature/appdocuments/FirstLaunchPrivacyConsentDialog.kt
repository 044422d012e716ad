/*
 * Shows a first-launch privacy consent dialog that the user can only leave through the accept or
 * reject callbacks, and shows a document sheet while a document is chosen. The only state is the
 * chosen document link. The dialog content receives it, and the sheet clears it.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.talnovik.triptz.ui.theme.TriptzColors

/**
 * Both callbacks go to the dialog content. The optional repository goes only to the document
 * sheet.
 */
@Composable
fun FirstLaunchPrivacyConsentGate(
    onAccepted: () -> Unit,
    onRejected: () -> Unit,
    repository: AppDocumentRepository? = null
) {
    // Null means no document is open. The selection survives recomposition only while this gate
    // stays in composition.
    val presentedDocument = remember { mutableStateOf<AppDocumentLink?>(null) }
    // The consent dialog cannot be dismissed; the user must accept or reject.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // The width is the screen minus 24dp on each side, capped at 520dp. For example, a 400dp
        // screen gives 352dp, and a 1000dp screen stops at 520dp.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .widthIn(max = 520.dp)
                .testTag("first-launch-privacy-dialog"),
            shape = MaterialTheme.shapes.extraLarge,
            color = TriptzColors.backgroundPrimary,
            shadowElevation = 24.dp,
            // Invoked inside a lambda: the closure class has no Function bridge at run time.
            content = {
                FirstLaunchPrivacyConsentGateFirstLaunchPrivacyConsentGateClosure2x1(
                    presentedDocument,
                    onRejected,
                    onAccepted
                )()
            }
        )
    }

    // While a document is chosen, the sheet and the consent dialog are both in composition.
    // Dismissing resets the state to null, which removes only the sheet.
    presentedDocument.value?.let { document ->
        AppDocumentWebViewSheet(
            document = document,
            onDismiss = { presentedDocument.value = null },
            tag = "first-launch-document",
            repository = repository
        )
    }
}
