/*
 * Serializable payload with an optional requestId and an all flag that defaults to false.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituCancelPayload(
    val requestId: String? = null,
    val all: Boolean = false,
) : TiandituMapPayload
