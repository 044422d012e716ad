/*
 * A pure function that turns a confirm label, an optional in-progress label and a confirming flag
 * into the button text and enabled flags the dialog renders.
 */
package com.talnovik.triptz.ui.component

/**
 * While confirming, both buttons are disabled so the action can't be re-fired or dismissed
 * mid-flight; a blank confirmingText falls back to confirmText.
 */
internal fun resolveConfirmationDialogState(
    confirmText: String,
    confirmingText: String? = null,
    isConfirming: Boolean = false
): ConfirmationDialogState {
    // When not confirming, confirmingText is ignored entirely.
    if (!isConfirming) {
        return ConfirmationDialogState(
            confirmButtonText = confirmText,
            confirmEnabled = true,
            dismissEnabled = true
        )
    }

    // Example: confirmingText "  " with confirmText "Delete" yields "Delete", and so does a null
    // confirmingText.
    return ConfirmationDialogState(
        confirmButtonText = confirmingText?.takeIf { it.isNotBlank() } ?: confirmText,
        confirmEnabled = false,
        dismissEnabled = false
    )
}
