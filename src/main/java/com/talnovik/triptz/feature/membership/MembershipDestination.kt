/*
 * Lists the membership screens as a closed set: browsing plans, or a payment step that wraps an
 * order payment destination.
 */
package com.talnovik.triptz.feature.membership

import com.talnovik.triptz.feature.payment.OrderPaymentDestination

sealed interface MembershipDestination {

    data object Browse : MembershipDestination

    data class Payment(
        val destination: OrderPaymentDestination,
    ) : MembershipDestination
}
