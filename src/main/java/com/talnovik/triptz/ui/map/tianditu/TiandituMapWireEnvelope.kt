/*
 * Serializable wire wrapper in which protocolVersion, type and payload are required while the ids
 * and nonce default to null. payload is kept as a raw JsonObject rather than a typed class.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class TiandituMapWireEnvelope(
    val protocolVersion: Int,
    val type: String,
    val requestId: String? = null,
    val commandId: String? = null,
    val nonce: Long? = null,
    val payload: JsonObject,
)
