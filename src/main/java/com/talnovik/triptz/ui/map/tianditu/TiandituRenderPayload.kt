/*
 * Serializable map render content holds markers, one polyline, optional viewport insets in dp and
 * an optional camera command. Every field has a default, so missing keys decode as empty lists or
 * null.
 */
package com.talnovik.triptz.ui.map.tianditu

import kotlinx.serialization.Serializable

/**
 * [toString] 只暴露字段名不暴露内容：
 * 不打印 marker 列表、坐标、路线和相机目标。
 */
@Serializable
internal data class TiandituRenderPayload(
    val markers: List<TiandituMapMarker> = emptyList(),
    val polyline: List<TiandituMapPoint> = emptyList(),
    val viewportInsetsDp: TiandituViewportInsetsDp? = null,
    val cameraCommand: TiandituCameraCommand? = null,
) : TiandituMapPayload {
    override fun toString(): String =
        "TiandituRenderPayload(markers=<redacted>, polyline=<redacted>, viewportInsetsDp=<redacted>, cameraCommand=<redacted>)"
}
