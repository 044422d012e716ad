/*
 * Toggles the captured withdrawal account's status through the repository when invoked as a
 * suspending callback.
 */
package com.talnovik.triptz.feature.guide

internal class GuideCenterScreensGuideCenterAccountSheetClosure1x1x2x1x1(
    private val account: GuideWithdrawalAccount,
) : suspend (GuideRepository) -> Unit {
    override suspend fun invoke(repository: GuideRepository) {
        // A status of 1 is sent as 0, and any other status is sent as 1.
        repository.updateMyGuideWithdrawalAccountStatus(
            account.id,
            UpdateGuideWithdrawalAccountStatusRequest(
                if (account.status == 1) 0 else 1,
                "账户状态调整"
            )
        )
    }
}
