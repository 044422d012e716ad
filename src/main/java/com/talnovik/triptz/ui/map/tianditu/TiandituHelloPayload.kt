/*
 * Serializable payload whose client, protocolVersion and generation are all required when
 * decoding.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

@Serializable
data class TiandituHelloPayload(
    val client: String,
    val protocolVersion: Int,
    val generation: Long,
) : TiandituMapPayload
