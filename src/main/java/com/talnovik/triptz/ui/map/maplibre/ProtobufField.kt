package com.talnovik.triptz.ui.map.maplibre

/** Minimal protobuf field representation. */
private data class ProtobufField(
    val number: Int,
    val wireType: Int,
    val unsignedValue: Long? = null,
    val bytesValue: ByteArray? = null,
)
