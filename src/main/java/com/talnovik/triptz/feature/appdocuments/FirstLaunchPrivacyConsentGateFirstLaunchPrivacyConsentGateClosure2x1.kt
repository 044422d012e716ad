/*
 * Renders the first-launch privacy notice as a composable content object whose invoke draws a
 * scrolling column of notice texts, two document links and a reject/accept row. The links do not
 * open anything themselves: they write the chosen AppDocumentLink into the presentedDocument state
 * passed in by the caller. The reject and accept buttons hand control straight to the supplied
 * callbacks. The class keeps no state of its own apart from the remembered scroll position.
 */
package com.talnovik.triptz.feature.appdocuments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.talnovik.triptz.ui.theme.TriptzColors

// Scrollable body of the first-launch consent gate: notice texts, document links and the reject/accept buttons.
internal class FirstLaunchPrivacyConsentGateFirstLaunchPrivacyConsentGateClosure2x1(
    private val presentedDocument: MutableState<AppDocumentLink?>,
    private val onRejected: () -> Unit,
    private val onAccepted: () -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // verticalScroll comes before padding so the 24dp/26dp insets sit inside the scrolled
        // content and move with it; rememberScrollState keeps the offset across recompositions.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 26.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Each test tag in this body lets UI tests find the title, links and buttons without
            // matching on the Chinese text.
            Text(
                text = "隐私保护提示",
                modifier = Modifier.testTag("first-launch-privacy-title"),
                color = TriptzColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "欢迎使用走起。请在开始使用前仔细阅读《隐私政策》和《用户服务协议》，了解我们如何处理个人信息及你享有的权利。",
                color = TriptzColors.textSecondary,
            )
            Text(
                text = "账号、位置、内容发布、支付和即时通信等功能只会在对应场景处理必要信息；统计、推送、地图等第三方 SDK 会在你同意后，按政策说明及具体功能需要启用。",
                color = TriptzColors.textSecondary,
            )
            // Informational line in the smaller tertiary style, set apart from the main notice
            // paragraphs.
            Text(
                text = "当前隐私政策版本 1.5，发布及生效日期：2026年8月11日",
                color = TriptzColors.textTertiary,
                style = MaterialTheme.typography.bodySmall,
            )
            // The inner 4dp spacing groups the two links more tightly than the outer 14dp spacing
            // between sections.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Writing the link into the shared state is the only effect of the tap; any
                // composable reading presentedDocument recomposes to react.
                TextButton(
                    onClick = { presentedDocument.value = AppDocumentLink.PrivacyPolicy },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("first-launch-privacy-link"),
                ) {
                    Text("《隐私政策》")
                }
                // Same pattern as the policy link, but it selects the service agreement.
                TextButton(
                    onClick = { presentedDocument.value = AppDocumentLink.UserServiceAgreement },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("first-launch-service-link"),
                ) {
                    Text("《用户服务协议》")
                }
            }
            Text(
                text = "你可以选择不同意并退出。点击“同意并继续”表示你已阅读并同意上述政策与协议。",
                color = TriptzColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Both buttons take weight(1f), so they split the row evenly after the 12dp gap, for
            // example 150dp each in a 312dp row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = onRejected,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("first-launch-privacy-reject"),
                ) {
                    Text("不同意")
                }
                // A filled Button beside the text-only reject button gives accept the stronger
                // visual emphasis.
                Button(
                    onClick = onAccepted,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("first-launch-privacy-accept"),
                ) {
                    Text("同意并继续")
                }
            }
        }
    }
}
