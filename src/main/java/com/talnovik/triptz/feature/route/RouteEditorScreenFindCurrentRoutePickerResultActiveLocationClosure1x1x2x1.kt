package com.talnovik.triptz.feature.route

import android.location.Location
import androidx.core.util.Consumer
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

// Resumes the waiting coroutine with the received location, if it is still active.
internal class RouteEditorScreenFindCurrentRoutePickerResultActiveLocationClosure1x1x2x1(
    private val continuation: CancellableContinuation<Location?>,
) : Consumer<Location?> {
    override fun accept(location: Location?) {
        // Resuming a cancelled continuation would throw, so a location arriving after cancellation
        // is dropped; a null location is passed through as is.
        if (continuation.isActive) {
            continuation.resume(location)
        }
    }
}
