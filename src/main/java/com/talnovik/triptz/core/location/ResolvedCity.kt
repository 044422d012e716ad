package com.talnovik.triptz.core.location

/// 定位后解析出的城市结果。
data class ResolvedCity(
    val name: String,
    val code: String,
    val fullName: String,
)
