/*
 * Describes the home region kept across launches, and gives the national default used when there
 * is neither a saved nor a located region.
 */
package com.talnovik.triptz.feature.home

import kotlinx.serialization.Serializable

/**
 * The home feed region kept across launches; a blank code means the national view.
 */
@Serializable
data class HomeSavedRegion(
    val code: String,
    val name: String,
    val fullName: String = name,
    val source: HomeRegionSource,
)

/**
 * A blank code with source Default; fullName takes the same value as name through its default.
 */
fun defaultHomeSavedRegion(): HomeSavedRegion =
    HomeSavedRegion(
        code = "",
        name = "全国",
        source = HomeRegionSource.Default,
    )
