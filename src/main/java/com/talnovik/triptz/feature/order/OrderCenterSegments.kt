/*
 * Holds fixed string keys for order center segments, each a lowercase snake_case identifier.
 */
package com.talnovik.triptz.feature.order

object OrderCenterSegments {
    const val All = "all"
    const val PendingPayment = "pending_payment"
    const val InProgress = "in_progress"
    const val Completed = "completed"
    const val AfterSale = "after_sale"
}
