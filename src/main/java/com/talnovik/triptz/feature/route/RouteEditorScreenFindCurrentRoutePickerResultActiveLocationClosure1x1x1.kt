package com.talnovik.triptz.feature.route

import android.os.CancellationSignal

// Cancels the pending location request when the coroutine is cancelled.
internal class RouteEditorScreenFindCurrentRoutePickerResultActiveLocationClosure1x1x1(
    private val signal: CancellationSignal,
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored, so the request is cancelled the same way whether the coroutine was
     * cancelled or completed normally.
     */
    override fun invoke(cause: Throwable?) {
        signal.cancel()
    }
}
