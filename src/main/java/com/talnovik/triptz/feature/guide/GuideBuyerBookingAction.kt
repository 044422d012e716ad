/*
 * Lists the four actions a buyer booking can offer, one being view-only.
 */
package com.talnovik.triptz.feature.guide

enum class GuideBuyerBookingAction {
    Cancel,
    AfterSale,
    Review,
    ViewOnly,
}
