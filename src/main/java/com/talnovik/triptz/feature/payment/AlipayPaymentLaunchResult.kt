package com.talnovik.triptz.feature.payment

/** Outcome of launching an Alipay app payment. */
public enum class AlipayPaymentLaunchResult {
    Completed,
    /**
     * Covers both result codes 8000 and 6004, where the final payment state is not yet known.
     */
    Processing,
    Cancelled,
    Failed,
    InvalidPayload,
}
