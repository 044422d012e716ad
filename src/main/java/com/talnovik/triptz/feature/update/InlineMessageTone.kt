package com.talnovik.triptz.feature.update

/**
 * Private, so only this file can use these tones.
 */
private enum class InlineMessageTone {
    Success,
    Warning,
    Error
}
