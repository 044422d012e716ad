/*
 * One feed entry holding a title, a subtitle and a tall flag.
 */
package com.talnovik.triptz.feature.profile

internal data class ProfileFeedItem(
    val title: String,
    val subtitle: String,
    val tall: Boolean,
)
