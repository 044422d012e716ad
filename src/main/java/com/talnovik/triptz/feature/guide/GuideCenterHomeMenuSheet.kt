/*
 * Builds the guide workbench menu as seven rows stacked in the calling Column, from profile down
 * to bookings. Each row's onClick wraps one GuideCenterDestination and passes it to onOpen, so
 * this composable holds no state and leaves navigation to the caller.
 */
package com.talnovik.triptz.feature.guide

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.GuideCenterHomeMenuSheet(
    onOpen: (GuideCenterDestination) -> Unit,
) {
    // The call order here is the on-screen order of the rows. Each testTag joins the
    // guide-workbench- prefix with a short name, and the packages tag belongs to the
    // services-and-pricing row.
    GuideCenterMenuRow(
        title = "资料维护",
        subtitle = "更新公开资料与接待边界",
        testTag = "guide-workbench-profile",
        onClick = { onOpen(GuideCenterDestination.Profile) },
    )
    GuideCenterMenuRow(
        title = "资质与标签",
        subtitle = "查看授权、继续申请附加资质",
        testTag = "guide-workbench-qualifications",
        onClick = { onOpen(GuideCenterDestination.Qualifications) },
    )
    GuideCenterMenuRow(
        title = "服务与定价",
        subtitle = "维护时薪、服务包与价格规则",
        testTag = "guide-workbench-packages",
        onClick = { onOpen(GuideCenterDestination.Packages) },
    )
    GuideCenterMenuRow(
        title = "服务日历",
        subtitle = "设置可约/不可约时段",
        testTag = "guide-workbench-calendar",
        onClick = { onOpen(GuideCenterDestination.Calendar) },
    )
    GuideCenterMenuRow(
        title = "收益统计",
        subtitle = "查看入账、冻结与累计提现",
        testTag = "guide-workbench-earnings",
        onClick = { onOpen(GuideCenterDestination.Earnings) },
    )
    GuideCenterMenuRow(
        title = "钱包与提现",
        subtitle = "管理提现账户与提现单",
        testTag = "guide-workbench-wallet",
        onClick = { onOpen(GuideCenterDestination.Wallet) },
    )
    GuideCenterMenuRow(
        title = "向导订单",
        subtitle = "查看待履约订单并开始服务",
        testTag = "guide-workbench-bookings",
        onClick = { onOpen(GuideCenterDestination.Bookings) },
    )
}
