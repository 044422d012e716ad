/*
 * The null check on isActive runs inside the posted block, so a disposal between posting and
 * running still suppresses the bump.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.os.Handler
import androidx.compose.runtime.MutableIntState
import java.util.concurrent.atomic.AtomicReference

/**
 * Posts a consent revision bump to the main thread; skipped once the map has been disposed.
 */
internal fun refreshOnMainThread(
    handler: Handler,
    isActive: AtomicReference<Boolean?>,
    consentRefresh: MutableIntState,
) {
    handler.post {
        // A null value counts as inactive, just like false.
        if (isActive.get() == true) consentRefresh.intValue += 1
    }
}
