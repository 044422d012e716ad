/*
 * Fills the wallet's account column with an empty-state hint, then one clickable row per account
 * preview, with thin dividers between rows. A click selects the matching wallet account in shared
 * state and opens the account sheet.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GuideCenterScreensGuideCenterWalletScreenClosure4x2x3(
    private val activeWallet: GuideWalletSummary?,
    private val accountPreviews: List<GuideWalletAccountPreview>,
    private val activeAccountState: MutableState<GuideWithdrawalAccount?>,
    private val sheetState: MutableState<GuideCenterSheet?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // A null wallet yields null here, so the hint appears only for a loaded wallet that has no
        // accounts.
        if (activeWallet?.accounts?.isEmpty() == true) {
            GuideInfoRow(
                label = "暂无账户",
                value = "关注服务号并完成自动绑定后即可发起提现",
            )
        }
        accountPreviews.forEachIndexed { index, preview ->
            val selectAccount = remember(activeWallet, preview) {
                {
                    // The account is looked up by the preview's id; if none matches, the selection
                    // becomes null but the sheet still opens.
                    activeAccountState.value = activeWallet?.accounts?.firstOrNull { candidate -> candidate.id == preview.id }
                    sheetState.value = GuideCenterSheet.Account
                }
            }
            GuideCenterAccountRow(
                preview = preview,
                onClick = selectAccount,
            )
            if (index != accountPreviews.lastIndex) {
                GuideThinDivider()
            }
        }
    }
}
