/*
 * Five plain destination values with no attached data or behavior.
 */
package com.talnovik.triptz.feature.guide

enum class GuideInitialDestination {
    Public,
    Detail,
    BookingQuote,
    Conversation,
    BookingResult,
}
