/*
 * Serializable payload with a required provider and success flag; message defaults to null when
 * absent.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituExternalMapResultPayload(
    val provider: String,
    val success: Boolean,
    val message: String? = null,
) : TiandituMapPayload
