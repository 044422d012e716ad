/*
 * Names the payment states that OrderPaymentResultPreview.status can hold.
 */
package com.talnovik.triptz.feature.order

enum class OrderPaymentStatusPreview {
    Pending,
    Paying,
    Paid,
    Failed,
    Closed,
    Unknown,
}
