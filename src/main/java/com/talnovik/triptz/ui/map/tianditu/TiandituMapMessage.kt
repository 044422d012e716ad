/*
 * An envelope for one map message holds a typed payload and optional request, command and nonce
 * fields, and defaults to protocol version 1.
 */
package com.talnovik.triptz.ui.map.tianditu

data class TiandituMapMessage(
    val type: TiandituMapMessageType,
    val payload: TiandituMapPayload,
    val requestId: String? = null,
    val commandId: String? = null,
    val nonce: Long? = null,
    val protocolVersion: Int = 1,
) {
    /**
     * Only type and protocolVersion appear in the string form, while the payload and all
     * identifiers are redacted.
     */
    override fun toString(): String =
        "TiandituMapMessage(type=$type, payload=<redacted>, requestId=<redacted>, " +
            "commandId=<redacted>, nonce=<redacted>, protocolVersion=$protocolVersion)"
}
