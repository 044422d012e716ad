/*
 * Wraps MembershipApi so each call forwards its request and passes the response through
 * requireData, returning only the unwrapped payload.
 */
package com.talnovik.triptz.feature.membership

class MembershipRepository(
    private val api: MembershipApi,
) {
    suspend fun getOpenPlans(): List<MembershipPlanListItem> = api.getOpenPlans().requireData()

    /**
     * The result is nullable, so callers must handle the case where requireData yields no summary.
     */
    suspend fun getCurrentMembership(): UserMembershipSummary? = api.getCurrentMembership().requireData()

    suspend fun createMembershipPurchase(request: CreateMembershipPurchaseRequest): MembershipPurchaseResult =
        api.createMembershipPurchase(request).requireData()
}
