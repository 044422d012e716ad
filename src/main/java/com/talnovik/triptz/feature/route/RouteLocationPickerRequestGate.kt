/*
 * Lets only the most recently begun request deliver a result, dropping any whose nonce was
 * superseded.
 */
package com.talnovik.triptz.feature.route

/**
 * 用递增 nonce 标记请求；异步块执行前后都确认 nonce 仍为最新，过期请求返回 null。
 */
internal class RouteLocationPickerRequestGate {
    private var latestRequestNonce = 0

    fun begin(): Int = ++latestRequestNonce

    fun isCurrent(requestNonce: Int): Boolean = requestNonce == latestRequestNonce

    suspend fun <T> runIfCurrent(requestNonce: Int, block: suspend () -> T): RouteLocationPickerLatestValue<T>? {
        if (!isCurrent(requestNonce)) return null
        // Checked again after block returns because begin may have been called while it was
        // suspended.
        val result = block()
        return if (isCurrent(requestNonce)) RouteLocationPickerLatestValue(result) else null
    }
}
