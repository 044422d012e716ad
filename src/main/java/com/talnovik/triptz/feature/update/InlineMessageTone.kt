package com.talnovik.triptz.feature.update

/**
 * Tone of an inline status message: success, warning or error.
 */
enum class InlineMessageTone {
    Success,
    Warning,
    Error
}
