/*
 * Builds a route share link by turning a bare slug such as "/abc" into "/share/routes/abc",
 * keeping full share paths unchanged, before calling buildMobileH5OpenUrl.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.network.buildMobileH5OpenUrl

internal fun buildTravelRouteShareUrl(sharePathOrSlug: String, baseUrl: String = "https://m.app.example/"): String =
    buildMobileH5OpenUrl(
        if (sharePathOrSlug.startsWith("/share/routes/")) {
            sharePathOrSlug
        } else {
            "/share/routes/${sharePathOrSlug.trimStart('/')}"
        },
        baseUrl = baseUrl,
    )
