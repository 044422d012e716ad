package com.talnovik.triptz.feature.safety

import kotlinx.serialization.Serializable

/**
 * Identifies a deletion request by id plus the status token issued with it.
 */
@Serializable
data class QueryAccountDeletionStatusRequest(
    val requestId: String,
    val statusQueryToken: String,
)
