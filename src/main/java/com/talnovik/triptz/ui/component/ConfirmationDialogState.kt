/*
 * Holds a confirmation dialog's confirm label and whether each of its two buttons is enabled.
 */
package com.talnovik.triptz.ui.component

internal data class ConfirmationDialogState(
    val confirmButtonText: String,
    val confirmEnabled: Boolean,
    val dismissEnabled: Boolean,
)
