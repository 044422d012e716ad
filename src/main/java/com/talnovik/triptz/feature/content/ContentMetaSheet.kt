/*
 * Lists the three kinds of content meta sheet: category, topic and visibility.
 */
package com.talnovik.triptz.feature.content

enum class ContentMetaSheet {
    Category,
    Topic,
    Visibility,
}
