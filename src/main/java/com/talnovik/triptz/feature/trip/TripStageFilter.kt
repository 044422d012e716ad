/*
 * Lists the stage filter options, each with the display title shown for it.
 */
package com.talnovik.triptz.feature.trip

enum class TripStageFilter(val title: String) {
    Planning("规划中"),
    InProgress("进行中"),
    Completed("已完成"),
    Archived("已归档")
}
