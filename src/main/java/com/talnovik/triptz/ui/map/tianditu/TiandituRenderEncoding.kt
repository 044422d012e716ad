/*
 * Encoding yields either Ready, with the encoded message and its marker and polyline point counts,
 * or Rejected, with a code and message.
 */
package com.talnovik.triptz.ui.map.tianditu

/** 天地图渲染编码结果。 */
internal sealed interface TiandituRenderEncoding {
    data class Ready(
        val encodedMessage: String,
        val markerCount: Int,
        val polylinePointCount: Int,
    ) : TiandituRenderEncoding

    data class Rejected(
        val code: String,
        val message: String,
    ) : TiandituRenderEncoding
}
