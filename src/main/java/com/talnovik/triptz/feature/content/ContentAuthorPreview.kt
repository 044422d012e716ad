/*
 * Holds author fields ready for display: a name, a title and an avatar initial.
 */
package com.talnovik.triptz.feature.content

data class ContentAuthorPreview(
    val name: String,
    val title: String,
    val avatarInitial: String
)
