/*
 * Renders the WeChat service-account binding section of the wallet: a status row, an optional
 * message and a button that opens the binding sheet. With no repository, the button fills the QR
 * state from a fixture. Otherwise it launches a coroutine that refreshes or creates the binding
 * through the repository. That coroutine writes the shared loading, error, binding, QR and sheet
 * states, which the caller owns and reads elsewhere.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talnovik.triptz.core.network.toUserMessage
import com.talnovik.triptz.ui.theme.TriptzColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GuideCenterScreensGuideCenterWalletScreenClosure4x2x2(
    private val activeWechatBinding: GuideWechatBindingStatus?,
    private val guideRepository: GuideRepository?,
    private val scope: CoroutineScope,
    private val wechatQrCodeState: MutableState<GuideWechatBindingQrCode?>,
    private val sheetState: MutableState<GuideCenterSheet?>,
    private val isLoadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val wechatBindingState: MutableState<GuideWechatBindingStatus?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        val binding = activeWechatBinding
        // A null binding means the status is still loading, so no button is shown.
        if (binding == null) {
            GuideInfoRow(
                "绑定状态",
                "正在加载",
            )
        } else {
            GuideInfoRow(
                "绑定状态",
                when {
                    // Order matters: a guide that is bound but not subscribed falls through to the
                    // configurationReady check.
                    binding.isBound && binding.isSubscribed -> "已关注并自动绑定"
                    binding.isSubscribed -> "已关注，等待同步"
                    binding.configurationReady -> "待扫码关注"
                    else -> "服务暂未就绪"
                },
            )
            // Blank messages are treated as absent, so no empty text line is drawn.
            val bindingMessage = binding.bindingMessage?.takeIf { it.isNotBlank() }
            if (bindingMessage != null) {
                Text(
                    text = bindingMessage,
                    color = TriptzColors.TextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val primaryTitle = when {
                binding.isBound -> "刷新关注状态"
                else -> "关注服务号并绑定"
            }
            // Keyed on the repository, binding and scope, so the lambda is rebuilt whenever any of
            // them changes and always captures the current binding.
            val openBinding: () -> Unit = remember(guideRepository, binding, scope) {
                {
                    val repository = guideRepository
                    if (repository == null) {
                        // Without a repository, a fixture QR code is shown
                        wechatQrCodeState.value = GuideWechatBindingQrCode(
                            "fixture-guide-wechat-intent",
                            "https://example.com/guide-wechat-qr",
                            "2099-01-01T00:00:00Z",
                            binding,
                        )
                        sheetState.value = GuideCenterSheet.WechatBinding
                    } else {
                        scope.launch {
                            isLoadingState.value = true
                            // Clears the previous error before a new attempt, so a stale message
                            // does not linger after success.
                            errorMessageState.value = null
                            runCatching {
                                // A bound guide refreshes and then re-reads its status. An unbound
                                // guide gets a new QR code, stored immediately, and the status
                                // embedded in that code becomes the result.
                                if (binding.isBound) {
                                    repository.refreshMyGuideWechatBinding()
                                    repository.getMyGuideWechatBindingStatus()
                                } else {
                                    repository.createMyGuideWechatBindingQrCode().also { qrCode ->
                                        wechatQrCodeState.value = qrCode
                                    }.bindingStatus
                                }
                            }.onSuccess {
                                // The sheet opens only after a successful call; a failure leaves
                                // it closed and sets an error message instead.
                                wechatBindingState.value = it
                                sheetState.value = GuideCenterSheet.WechatBinding
                            }.onFailure {
                                errorMessageState.value = it.toUserMessage("服务号绑定操作失败")
                            }
                            // Because runCatching captures the failure, this line clears the
                            // loading flag whether the call succeeded or failed.
                            isLoadingState.value = false
                        }
                    }
                }
            }
            GuidePrimaryButton(
                primaryTitle,
                "guide-wallet-wechat-binding-open",
                openBinding,
                Modifier.fillMaxWidth(),
                binding.configurationReady,
            )
        }
    }
}
