/*
 * Sets the captured withdrawal account as the repository's default, run as a suspending callback
 * on a repository.
 */
package com.talnovik.triptz.feature.guide

internal class GuideCenterScreensGuideCenterAccountSheetClosure1x1x1x1x1(
    private val account: GuideWithdrawalAccount,
) : suspend (GuideRepository) -> Unit {
    override suspend fun invoke(repository: GuideRepository) {
        repository.setDefaultMyGuideWithdrawalAccount(account.id)
    }
}
