/*
 * Defines the two ways of joining a trip, each with a display title and a longer explanation.
 */
package com.talnovik.triptz.feature.trip

internal enum class TripJoinPolicy(
    val title: String,
    val detail: String,
) {
    ApprovalRequired(
        title = "需要审核",
        detail = "新成员申请后由管理员确认",
    ),
    Direct(
        title = "直接加入",
        detail = "拥有分享码的用户可直接加入",
    ),
}
