/*
 * Holds the test tag and placeholder row count of the recovery route's loading list.
 */
package com.talnovik.triptz.feature.paylink

/** Test tags and sizes of the pay-link screens' loading states. */
object PaylinkTestTags {
    const val PAYMENT_RECOVERY_LOADING_ROUTE = "order-payment-recovery-route-loading"
    const val PAYMENT_RECOVERY_LOADING_ROUTE_ITEM_COUNT = 3
}
