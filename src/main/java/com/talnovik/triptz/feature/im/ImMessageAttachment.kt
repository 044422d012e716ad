package com.talnovik.triptz.feature.im

import kotlinx.serialization.Serializable

/**
 * Image attached to a message; the access URL may expire, and the size is absent when unknown.
 */
@Serializable
data class ImMessageAttachment(
    val accessUrl: String? = null,
    val width: Int? = null,
    val height: Int? = null,
)
