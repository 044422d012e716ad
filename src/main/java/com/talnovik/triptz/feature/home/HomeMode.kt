/*
 * Maps the two home feeds to pager pages and back again.
 */
package com.talnovik.triptz.feature.home

/**
 * The two feeds of the home pager: page 0 is the content feed, page 1 the public route feed.
 */
enum class HomeMode {
    Content,
    Route,
}

/**
 * This is the page count given to the home pager; it must stay in step with the two enum values.
 */
internal const val HomeModePageCount = 2

/**
 * Any page other than 1, including out-of-range ones, maps to Content.
 */
internal fun homeModeForPage(page: Int): HomeMode = if (page == 1) HomeMode.Route else HomeMode.Content

internal fun homeModePage(mode: HomeMode): Int =
    when (mode) {
        HomeMode.Content -> 0
        HomeMode.Route -> 1
    }
