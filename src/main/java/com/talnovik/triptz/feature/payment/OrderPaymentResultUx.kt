/*
 * Text fields for presenting an order payment result to the user.
 */
package com.talnovik.triptz.feature.payment

data class OrderPaymentResultUx(
    val tagText: String,
    val title: String,
    val bodyText: String,
    val primaryActionText: String,
    val secondaryActionText: String,
)
