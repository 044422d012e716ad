/*
 * Models the guide center's navigation targets as one closed set, mixing fixed screens with
 * booking-specific ones.
 */
package com.talnovik.triptz.feature.guide

/**
 * Because the interface is sealed, a when over destinations can be exhaustive with no else branch.
 */
sealed interface GuideCenterDestination {
    data object Home : GuideCenterDestination

    data object Bookings : GuideCenterDestination

    data object Packages : GuideCenterDestination

    data object Earnings : GuideCenterDestination

    data object Wallet : GuideCenterDestination

    data object Profile : GuideCenterDestination

    data object Qualifications : GuideCenterDestination

    data object Calendar : GuideCenterDestination

    /**
     * A booking conversation carries both the booking and the guide, and data-class equality
     * compares both.
     */
    data class BookingConversation(
        val booking: GuideCenterBookingPreview,
        val guide: GuidePreview,
    ) : GuideCenterDestination

    /**
     * Each booking gives a distinct detail destination, since equality follows the wrapped
     * preview.
     */
    data class BookingDetail(
        val booking: GuideCenterBookingPreview,
    ) : GuideCenterDestination
}
