/*
 * Holds one search hit with its ids, text fields and point; toString shows only whether a POI id
 * exists and redacts the rest.
 */
package com.talnovik.triptz.core.map.tianditu

data class TiandituSearchItem(
    val id: String,
    val poiId: String?,
    val title: String,
    val address: String?,
    val district: String?,
    val cityName: String?,
    val cityCode: String?,
    val point: TiandituServicePoint,
) {
    override fun toString(): String {
        return "TiandituSearchItem(id=redacted, hasPoiId=${poiId != null}, " +
            "content=redacted, point=redacted)"
    }
}
