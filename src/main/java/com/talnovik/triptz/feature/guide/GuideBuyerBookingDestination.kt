/*
 * Models where buyer booking navigation can go: the list, or a detail or conversation screen that
 * carries its booking.
 */
package com.talnovik.triptz.feature.guide

sealed interface GuideBuyerBookingDestination {
    data object List : GuideBuyerBookingDestination
    data class Detail(val booking: GuideBuyerBookingPreview) : GuideBuyerBookingDestination
    data class Conversation(val booking: GuideBuyerBookingPreview) : GuideBuyerBookingDestination
}
