/*
 * Models an image cell as either a selected image at an index or the add slot.
 */
package com.talnovik.triptz.feature.content

internal sealed interface ContentImageCell {
    data class Selected(val index: Int) : ContentImageCell
    data object Add : ContentImageCell
}
