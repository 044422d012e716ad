/*
 * Serializable payload with a required jsApiVersion; capabilities defaults to an empty list when
 * absent.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituReadyPayload(
    val jsApiVersion: String,
    val capabilities: List<String> = emptyList(),
) : TiandituMapPayload
