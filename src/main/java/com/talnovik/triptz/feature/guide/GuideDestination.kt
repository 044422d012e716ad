/*
 * Closed set of navigation targets in the guide feature; every variant carries the GuidePreview it
 * concerns, so a `when` over them can be exhaustive.
 */
package com.talnovik.triptz.feature.guide

import com.talnovik.triptz.feature.payment.OrderPaymentDestination

sealed interface GuideDestination {
    data class Detail(val guide: GuidePreview) : GuideDestination

    /**
     * Both preferences are optional and default to null when omitted.
     */
    data class Booking(
        val guide: GuidePreview,
        val preferredStartAtUtc: String? = null,
        val preferredDurationHours: Int? = null,
    ) : GuideDestination

    data class Payment(
        val guide: GuidePreview,
        val destination: OrderPaymentDestination,
    ) : GuideDestination

    data class Conversation(val guide: GuidePreview) : GuideDestination
}
