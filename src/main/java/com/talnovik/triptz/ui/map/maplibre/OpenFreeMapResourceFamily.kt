/*
 * Sets per-family limits for map resources: accepted MIME types, byte caps before and after
 * decoding, a failure code, and cache lifetime.
 */
package com.talnovik.triptz.ui.map.maplibre

/**
 * In every entry both byte caps are equal, and TTL is minutes times 60_000, so VectorTile keeps 30
 * minutes (1,800,000 ms).
 */
enum class OpenFreeMapResourceFamily(
    val allowedMimeTypes: Set<String>,
    val maximumCompressedBytes: Int,
    val maximumDecodedBytes: Int,
    val stableFailureCode: String,
    val cacheTimeToLiveMillis: Long,
) { TileJson(setOf("application/json"), 256 * 1024, 256 * 1024, "MAPLIBRE_RESOURCE_TILEJSON", 5 * 60_000), VectorTile(setOf("application/vnd.mapbox-vector-tile"), 8 * 1024 * 1024, 8 * 1024 * 1024, "MAPLIBRE_RESOURCE_TILE", 30 * 60_000), Glyph(setOf("application/x-protobuf"), 1024 * 1024, 1024 * 1024, "MAPLIBRE_RESOURCE_GLYPH", 60 * 60_000), SpriteJson(setOf("application/json"), 2 * 1024 * 1024, 2 * 1024 * 1024, "MAPLIBRE_RESOURCE_SPRITE", 60 * 60_000), SpritePng(setOf("image/png"), 8 * 1024 * 1024, 8 * 1024 * 1024, "MAPLIBRE_RESOURCE_SPRITE", 60 * 60_000), NaturalEarth(setOf("image/png"), 8 * 1024 * 1024, 8 * 1024 * 1024, "MAPLIBRE_RESOURCE_IMAGE", 60 * 60_000) }
