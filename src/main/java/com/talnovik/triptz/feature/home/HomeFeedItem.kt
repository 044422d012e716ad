/*
 * Wraps either a content preview or a route preview, so both feeds share one card type and one key
 * scheme.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.feature.content.PublicContentPreview
import com.talnovik.triptz.feature.route.RoutePreview

/**
 * One card of the home grid; the key is prefixed by kind so content and route ids never collide.
 */
internal sealed interface HomeFeedItem {
    /**
     * Example: content id 42 gives the key content-42 and route id 42 gives route-42, so the two
     * never clash. Ids must still be unique within one kind.
     */
    val key: String

    data class Content(val content: PublicContentPreview) : HomeFeedItem {
        override val key: String get() = "content-${content.id}"
    }

    data class Route(val route: RoutePreview) : HomeFeedItem {
        override val key: String get() = "route-${route.id}"
    }
}
