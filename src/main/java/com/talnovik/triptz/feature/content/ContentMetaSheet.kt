package com.talnovik.triptz.feature.content

/**
 * Which metadata picker sheet is open.
 */
private enum class ContentMetaSheet {
    Category,
    Topic,
    Visibility,
}
