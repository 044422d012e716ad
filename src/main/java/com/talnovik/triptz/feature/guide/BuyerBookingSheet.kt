package com.talnovik.triptz.feature.guide

/**
 * Private, so only code in this file can refer to these sheets.
 */
private enum class BuyerBookingSheet {
    Cancel,
    AfterSale,
    Review,
    ReviewResult,
}
