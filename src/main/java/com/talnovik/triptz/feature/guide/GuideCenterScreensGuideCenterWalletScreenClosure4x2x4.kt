/*
 * Fills the wallet's withdrawal column with an empty-state hint, then one disclosure row per
 * withdrawal preview, with thin dividers between rows. A click selects the matching withdrawal and
 * clears any earlier detail. It then either shows sample detail at once or loads the detail
 * through the repository in the given coroutine scope. On success it opens the detail sheet; on
 * failure it sets the shared error message.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talnovik.triptz.core.network.toUserMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GuideCenterScreensGuideCenterWalletScreenClosure4x2x4(
    private val activeWithdrawals: List<GuideWithdrawalRequest>,
    private val withdrawalPreviews: List<GuideWithdrawalPreview>,
    private val guideRepository: GuideRepository?,
    private val scope: CoroutineScope,
    private val activeWithdrawalState: MutableState<GuideWithdrawalRequest?>,
    private val activeWithdrawalDetailState: MutableState<GuideWithdrawalDetail?>,
    private val sheetState: MutableState<GuideCenterSheet?>,
    private val errorMessageState: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The hint depends on the withdrawal list, not the previews, so preview rows can still
        // render below it.
        if (activeWithdrawals.isEmpty()) {
            GuideInfoRow(
                label = "暂无提现",
                value = "发起提现后可在这里查看审核和出款状态",
            )
        }
        withdrawalPreviews.forEachIndexed { index, preview ->
            val no = preview.no
            val accountName = preview.accountName
            val s = preview.amountText + " · " + preview.statusText
            // Each row's test tag is built from the preview id, e.g. id 7 gives
            // guide-center-withdrawal-7.
            val s1 = "guide-center-withdrawal-" + preview.id
            val selectWithdrawal = remember(activeWithdrawals, preview, guideRepository, scope) {
                {
                    // If no withdrawal has the preview's id, the selection becomes null, and with
                    // a repository present nothing loads and no sheet opens.
                    val activeRequest = activeWithdrawals.firstOrNull { candidate -> candidate.id == preview.id }
                    activeWithdrawalState.value = activeRequest
                    // Cleared first so the previous withdrawal's detail is not left in place while
                    // the new one loads.
                    activeWithdrawalDetailState.value = null
                    // Without a repository the sample detail is shown directly.
                    if (guideRepository == null) {
                        activeWithdrawalDetailState.value = guideWithdrawalDetailSample
                        sheetState.value = GuideCenterSheet.WithdrawalDetail
                    } else if (activeRequest != null) {
                        scope.launch {
                            runCatching { guideRepository.getMyGuideWithdrawal(activeRequest.id) }
                                .onSuccess {
                                    // The detail is stored before the sheet opens, so on this path
                                    // the sheet does not open with an empty detail.
                                    activeWithdrawalDetailState.value = it
                                    sheetState.value = GuideCenterSheet.WithdrawalDetail
                                }
                                .onFailure { throwable ->
                                    errorMessageState.value = throwable.toUserMessage("提现详情加载失败")
                                }
                        }
                    }
                    Unit
                }
            }
            GuideCenterDisclosureRow(
                title = no,
                detail = accountName,
                value = s,
                testTag = s1,
                onClick = selectWithdrawal,
            )
            if (index != withdrawalPreviews.lastIndex) {
                GuideThinDivider()
            }
        }
    }
}
