/*
 * Gives a trip's settlement view two fixed pages, Preview and Detail, to switch between.
 */
package com.talnovik.triptz.feature.trip

internal enum class TripSettlementPage {
    Preview,
    Detail,
}
