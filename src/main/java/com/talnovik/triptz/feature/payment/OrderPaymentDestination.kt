package com.talnovik.triptz.feature.payment

import com.talnovik.triptz.feature.order.OrderPaymentResultPreview
import com.talnovik.triptz.feature.order.OrderPaymentSessionPreview

/** Where the payment flow goes next: the cashier, a recovery session or the payment result. */
public sealed interface OrderPaymentDestination {
    /**
     * Cashier and Recovery carry the same session type, so the variant alone tells the screen
     * which flow to open.
     */
    public data class Cashier(val session: OrderPaymentSessionPreview, val message: String? = null) : OrderPaymentDestination
    public data class Result(val result: OrderPaymentResultPreview) : OrderPaymentDestination
    public data class Recovery(val session: OrderPaymentSessionPreview) : OrderPaymentDestination
}
