/*
 * Shared singleton action that does nothing when invoked.
 */
package com.talnovik.triptz.feature.trip

/**
 * No-op action.
 */
internal object TripReferenceCenterScreenTripReferenceCandidatePickerContentClosure1x1x1x1x2x2x1 : () -> Unit {
    override fun invoke() = Unit
}
