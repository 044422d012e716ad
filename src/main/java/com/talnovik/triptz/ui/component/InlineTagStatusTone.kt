/*
 * Lists the status tones; this enum is internal to the module, unlike the public chip tone.
 */
package com.talnovik.triptz.ui.component

internal enum class InlineTagStatusTone {
    Neutral,
    Success,
    Warning,
    Error
}
