/*
 * Lists each sheet the guide center screen can show, one per task.
 */
package com.talnovik.triptz.feature.guide

enum class GuideCenterSheet {
    Qualification,
    PackageEditor,
    CalendarEditor,
    CalendarDelete,
    CalendarActions,
    Account,
    WechatBinding,
    Withdrawal,
    WithdrawalDetail,
}
