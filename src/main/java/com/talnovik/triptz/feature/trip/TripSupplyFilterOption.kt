/*
 * Supply list filters, each carrying the title text shown for it.
 */
package com.talnovik.triptz.feature.trip

internal enum class TripSupplyFilterOption(val title: String) {
    All("全部"),
    Pending("待确认"),
    MinePending("待我确认")
}
