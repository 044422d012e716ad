/*
 * Holds one administrative-area suggestion, and its toString hides every field from logs.
 */
package com.talnovik.triptz.core.map.tianditu

data class TiandituAdminSuggestion(
    val name: String,
    val tiandituCode: String,
    val keyword: String?,
) {
    override fun toString(): String = "TiandituAdminSuggestion(content=redacted)"
}
