/*
 * Wraps field-key-to-message errors; an empty map means no check failed.
 */
package com.talnovik.triptz.feature.guide

data class GuideFormValidationResult(
    val fieldErrors: Map<String, String>,
)
