package com.talnovik.triptz.core.network

import java.util.concurrent.CancellationException

/**
 * Maps a load error to a top-level failure state; cancellation anywhere in the cause chain yields null.
 */
object AppLoadFailureClassifier {
    fun classify(error: Throwable): AppLoadFailure? {
        val causeChain = error.causeChain()
        // A cancelled load is not a failure, so no message is shown even if cancellation wraps
        // another error.
        if (causeChain.any { it is CancellationException }) return null

        // Session expiry wins over maintenance and network causes found in the same chain.
        if (causeChain.any { it.isSessionExpiredError() }) {
            return AppLoadFailure.AuthenticationRequired
        }
        if (causeChain.any { it.isExplicitMaintenanceFailure() }) {
            return AppLoadFailure.Maintenance
        }
        if (causeChain.any { it.isExplicitNetworkFailure() }) {
            return AppLoadFailure.Offline
        }

        return AppLoadFailure.LoadFailed
    }
}
