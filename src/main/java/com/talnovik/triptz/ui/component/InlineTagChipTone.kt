/*
 * Selects the visual tone of inline tag chips; one tone applies to every chip in a list.
 */
package com.talnovik.triptz.ui.component

enum class InlineTagChipTone {
    Brand,
    Muted
}
