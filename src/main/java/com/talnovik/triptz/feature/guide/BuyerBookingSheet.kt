package com.talnovik.triptz.feature.guide

/**
 * The sheets the booking detail opens over itself.
 */
internal enum class BuyerBookingSheet {
    Cancel,
    AfterSale,
    Review,
    ReviewResult,
}
