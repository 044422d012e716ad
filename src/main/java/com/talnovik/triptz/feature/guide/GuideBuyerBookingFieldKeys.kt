/*
 * Constant string keys that identify the after-sale amount and reason form fields.
 */
package com.talnovik.triptz.feature.guide

object GuideBuyerBookingFieldKeys {
    const val AfterSaleAmount = "afterSaleAmount"
    const val AfterSaleReason = "afterSaleReason"
}
