/*
 * Accepts a WeChat H5 launch ext-info string only as a triptz URI without user info whose host is
 * on a fixed allowlist. It returns the trimmed string unchanged, otherwise null.
 */
package com.talnovik.triptz.feature.share

import java.net.URI
import java.util.Locale

private const val MAX_WECHAT_H5_EXT_INFO_LENGTH = 2048

private val wechatH5AllowedHosts =
    setOf(
        "home",
        "messages",
        "trip-invite",
        "payment",
        "pay",
        "share",
        "trips",
        "membership",
        "orders",
        "guide-workbench",
        "guide-application",
        "guide-bookings"
    )

fun normalizeWechatH5LaunchDeepLink(rawExtInfo: String?): String? {
    val value = rawExtInfo
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it.length <= MAX_WECHAT_H5_EXT_INFO_LENGTH }
        ?: return null
    val uri = runCatching { URI(value) }.getOrNull() ?: return null
    if (!uri.scheme.equals("triptz", ignoreCase = true)) return null
    if (uri.userInfo != null) return null
    val host = uri.host?.lowercase(Locale.ROOT)
        ?.takeIf { it.isNotBlank() }
        ?: return null
    return value.takeIf { host in wechatH5AllowedHosts }
}
