package com.talnovik.triptz.core.network

/**
 * Failure states of a top-level load, each mapped to a safe user message.
 */
enum class AppLoadFailure {
    /**
     * Order here does not decide priority; the classifier checks session, maintenance, then
     * network.
     */
    AuthenticationRequired,
    Offline,
    Maintenance,
    LoadFailed,
}
