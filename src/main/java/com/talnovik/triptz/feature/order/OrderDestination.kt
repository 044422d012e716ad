/*
 * A closed set of five order destinations: Center carries no data, while each other case wraps the
 * preview or payment data it needs. Because the interface is sealed, a when over it can cover
 * every case without an else branch.
 */
package com.talnovik.triptz.feature.order

import com.talnovik.triptz.feature.guide.GuideBuyerBookingPreview
import com.talnovik.triptz.feature.payment.OrderPaymentDestination

sealed interface OrderDestination {
    data object Center : OrderDestination
    data class GuideDetail(val detail: OrderGuideDetailPreview) : OrderDestination
    data class GuideBookingConversation(
        val orderDetail: OrderGuideDetailPreview,
        val booking: GuideBuyerBookingPreview
    ) : OrderDestination
    data class Membership(val detail: OrderMembershipDetailPreview) : OrderDestination
    data class Payment(
        val destination: OrderPaymentDestination
    ) : OrderDestination
}
