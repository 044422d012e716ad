/*
 * Classifies each remote read mutation's outcome. execute registers the request's generation in
 * per-target state under the lock, runs the remote call unlocked, checks the session, then
 * releases the request through a finish helper. State lives only while a target has active
 * requests, so its success flag resets once the target goes idle.
 */
package com.talnovik.triptz.feature.message

import com.talnovik.triptz.core.auth.AuthSessionOwner
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks in-flight read-state mutations per server target while allowing unrelated targets to proceed in
 * parallel. Every request gets a monotonic generation; a failed request is reported as superseded when a
 * newer request for the same target was started or a request for it has already succeeded.
 */
internal class NotificationReadMutationCoordinator(
    private val isSessionCurrent: (AuthSessionOwner) -> Boolean
) {

    /**
     * One counter serves all targets; within a target only the relative order of values matters.
     */
    private val generation = AtomicLong(0L)
    private val lock = Any()
    /**
     * Keyed by requestKey, so All and each Single id are tracked separately and never supersede
     * each other.
     */
    private val mutationStateByTarget = linkedMapOf<String, TargetMutationState>()

    suspend fun execute(
        owner: AuthSessionOwner,
        target: NotificationReadTarget,
        remoteMutation: suspend () -> Unit
    ): NotificationReadMutationResult {
        val requestGeneration = generation.incrementAndGet()
        val targetKey = target.requestKey()

        synchronized(lock) {
            val state = mutationStateByTarget.getOrPut(targetKey) { TargetMutationState() }
            // Marks this request as newest, which makes any still-running earlier request on the
            // same target stale for finishFailure.
            state.latestGeneration = requestGeneration
            state.activeGenerations += requestGeneration
        }

        val failure = try {
            remoteMutation()
            null
        } catch (cancellation: CancellationException) {
            // Cancellation counts as neither success nor failure: the request is released and the
            // exception rethrown so it keeps propagating.
            finishWithoutSuccess(targetKey, requestGeneration)
            throw cancellation
        } catch (error: Throwable) {
            error
        }

        if (failure != null) {
            // A session change outranks the failure or success classification; it is checked only
            // after the remote call returns.
            if (!isSessionCurrent(owner)) {
                finishWithoutSuccess(targetKey, requestGeneration)
                return NotificationReadMutationResult.SessionChanged
            }
            // Example: requests 1 and 2 run on single:a; if 1 fails while 2 is active, latest is 2
            // and 1 is Superseded; if 2 already succeeded, hasCommittedSuccess also makes it
            // Superseded.
            return if (finishFailure(targetKey, requestGeneration)) {
                NotificationReadMutationResult.Superseded
            } else {
                NotificationReadMutationResult.Failed
            }
        }

        if (!isSessionCurrent(owner)) {
            finishWithoutSuccess(targetKey, requestGeneration)
            return NotificationReadMutationResult.SessionChanged
        }

        finishSuccess(targetKey, requestGeneration)
        return NotificationReadMutationResult.Committed(
            requestGeneration = requestGeneration,
            target = target
        )
    }

    /**
     * Returns true only when this failed request was superseded and therefore must not revert UI state.
     */
    private fun finishFailure(targetKey: String, requestGeneration: Long): Boolean =
        synchronized(lock) {
            // A missing entry is reported as superseded.
            val state = mutationStateByTarget[targetKey] ?: return true
            val superseded = state.hasCommittedSuccess || state.latestGeneration != requestGeneration
            state.finishLocked(targetKey, requestGeneration)
            superseded
        }

    private fun finishSuccess(targetKey: String, requestGeneration: Long) {
        synchronized(lock) {
            val state = mutationStateByTarget[targetKey] ?: return
            state.hasCommittedSuccess = true
            state.finishLocked(targetKey, requestGeneration)
        }
    }

    private fun finishWithoutSuccess(targetKey: String, requestGeneration: Long) {
        synchronized(lock) {
            val state = mutationStateByTarget[targetKey] ?: return
            state.finishLocked(targetKey, requestGeneration)
        }
    }

    private fun TargetMutationState.finishLocked(targetKey: String, requestGeneration: Long) {
        // Caller must hold lock; the entry is dropped once no request for the target remains
        // active.
        activeGenerations.remove(requestGeneration)
        if (activeGenerations.isEmpty()) {
            mutationStateByTarget.remove(targetKey)
        }
    }

    private class TargetMutationState(
        var latestGeneration: Long = 0L,
        val activeGenerations: MutableSet<Long> = linkedSetOf(),
        var hasCommittedSuccess: Boolean = false
    )
}
