/*
 * Holds one geocode answer with its address parts and a point; toString hides all the text and the
 * point, showing only whether a city code exists.
 */
package com.talnovik.triptz.core.map.tianditu

data class TiandituGeocodeResult(
    val formattedAddress: String,
    val poiName: String?,
    val roadName: String?,
    val cityName: String?,
    val cityCode: String?,
    val provinceName: String?,
    val point: TiandituServicePoint,
) {
    override fun toString(): String {
        return "TiandituGeocodeResult(content=redacted, hasCityCode=${cityCode != null}, point=redacted)"
    }
}
