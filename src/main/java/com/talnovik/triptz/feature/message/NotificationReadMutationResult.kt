package com.talnovik.triptz.feature.message

internal sealed interface NotificationReadMutationResult {
    data class Committed(
        val requestGeneration: Long,
        val target: NotificationReadTarget
    ) : NotificationReadMutationResult

    /**
     * Not superseded and session unchanged, so the caller may roll back.
     */
    data object Failed : NotificationReadMutationResult

    /** A newer same-target mutation now owns the temporary UI state, so this failure must not roll back. */
    data object Superseded : NotificationReadMutationResult

    /**
     * Session changed during the call; result belongs to a stale owner.
     */
    data object SessionChanged : NotificationReadMutationResult
}
