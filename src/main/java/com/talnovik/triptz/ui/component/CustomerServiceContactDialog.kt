/*
 * Shows a support-contact dialog whose body text embeds the email constant. The close button and
 * any outside dismissal call onDismiss. The other button copies the email to the clipboard and
 * shows a short toast, leaving the dialog open.
 */
package com.talnovik.triptz.ui.component

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

const val CUSTOMER_SERVICE_EMAIL = "service@company.example"

@Composable
fun CustomerServiceContactDialog(
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on context, so the copy lambda is recreated only when the context changes, and onClick
    // keeps the same instance across recompositions.
    val copyEmail = remember(context) {
        {
            // The safe cast yields null if the service is absent or of another type; the copy is
            // then skipped, yet the toast below still appears.
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboardManager?.setPrimaryClip(
                ClipData.newPlainText("走起客服邮箱", CUSTOMER_SERVICE_EMAIL)
            )
            Toast.makeText(context, "客服邮箱已复制", Toast.LENGTH_SHORT).show()
        }
    }

    AlertDialog(
        modifier = Modifier.testTag("customer-service-dialog"),
        onDismissRequest = onDismiss,
        title = {
            Text("联系客服")
        },
        text = {
            Text("如需补录旧数据或需要人工协助，可联系客服邮箱：$CUSTOMER_SERVICE_EMAIL")
        },
        confirmButton = {
            TextButton(
                modifier = Modifier.testTag("customer-service-close"),
                onClick = onDismiss
            ) {
                Text("关闭")
            }
        },
        dismissButton = {
            TextButton(
                modifier = Modifier.testTag("customer-service-copy"),
                onClick = copyEmail
            ) {
                Text("复制邮箱")
            }
        }
    )
}
