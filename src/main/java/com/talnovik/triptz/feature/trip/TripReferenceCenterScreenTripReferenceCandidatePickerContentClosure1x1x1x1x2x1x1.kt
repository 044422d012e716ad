package com.talnovik.triptz.feature.trip

/**
 * Candidate selection forwards one retained item identity to the caller.
 */
internal class TripReferenceCenterScreenTripReferenceCandidatePickerContentClosure1x1x1x1x2x1x1(
    private val onCandidateSelected: (TripReferenceCandidate) -> Unit,
    private val candidate: TripReferenceCandidate,
) : () -> Unit {
    /**
     * Passes the candidate captured at construction, so the caller gets the same object that was
     * rendered.
     */
    override fun invoke() {
        onCandidateSelected(candidate)
    }
}
