/*
 * UTF-8 percent-encoding helpers used by AppRoutes for route arguments.
 */
@file:JvmName("AppRoutesKt")

package com.talnovik.triptz.ui.navigation

import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * URLEncoder writes spaces as "+"; they become "%20" here.
 */
internal fun String.encodeRouteSegment(): String =
    URLEncoder.encode(this, StandardCharsets.UTF_8.toString()).replace("+", "%20")

internal fun String.decodeRouteSegment(): String =
    URLDecoder.decode(this, StandardCharsets.UTF_8.toString())
