/*
 * Pure helpers for the realtime session: turning the hub path into an absolute URL and computing
 * reconnect delays.
 */
@file:JvmName("SignalRImRealtimeSessionKt")

package com.talnovik.triptz.feature.im

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * 把服务端 Hub 相对路径基于 API 基址解析成绝对 URL。
 */
fun resolveImHubUrl(apiBaseUrl: String, hubPath: String): String {
    val baseUrl = apiBaseUrl.toHttpUrl()
    return baseUrl.resolve(hubPath)?.toString() ?: throw IllegalArgumentException("IM Hub 地址无效")
}

/**
 * 重连间隔按连续失败次数指数退避。
 */
fun exponentialBackoffSeconds(baseSeconds: Int, maxSeconds: Int, failureCount: Int): Long {
    val base = baseSeconds.coerceAtLeast(1).toLong()
    val ceiling = maxSeconds.coerceAtLeast(baseSeconds).toLong()
    // Capped at 20 so the shift cannot overflow; for example, base 2, max 30, third failure gives
    // 2×4 = 8 seconds.
    val exponent = (failureCount - 1).coerceIn(0, 20)
    return (base * (1L shl exponent)).coerceAtMost(ceiling)
}
