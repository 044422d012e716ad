/*
 * Wraps the back action as a plain () -> Unit, forwarding the captured values to handleBack on
 * each call.
 */
package com.talnovik.triptz.feature.guide

internal class GuideApplicationScreensGuideApplicationFormScreenClosure3x1x1x1x1(
    private val hasChanges: Boolean,
    private val onBack: () -> Unit,
    private val activeUpload: androidx.compose.runtime.MutableState<GuideApplicationUploadTarget?>,
    private val isUploading: androidx.compose.runtime.MutableState<Boolean>,
    private val showBackConfirmDialog: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // hasChanges is fixed when this closure is built, but the three MutableState holders are
        // passed as-is, so handleBack sees their current values.
        handleBack(
            hasChanges = hasChanges,
            onBack = onBack,
            activeUpload = activeUpload,
            isUploading = isUploading,
            showBackConfirmDialog = showBackConfirmDialog
        )
    }
}
