/*
 * Two business kinds an order preview can have: guide booking or membership.
 */
package com.talnovik.triptz.feature.order

enum class OrderBusinessTypePreview {
    GuideBooking,
    Membership,
}
