/*
 * Validates route markers, polyline and focus point, then builds an encoded Tianditu render
 * message from them. prepareTiandituRouteMapPayload is the gate. encodeTiandituRouteMapRender
 * calls it with the default limits, adds an optional focus camera command, and converts the
 * markers and points through the private converters. It then hands the message to
 * TiandituMapProtocol.encode, retrying once without subtitles when the encoder reports
 * PAYLOAD_TOO_LARGE.
 */
package com.talnovik.triptz.ui.map.tianditu

import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapPoint

private const val TiandituFocusZoom = 15.0

/**
 * Checks run in a fixed order and the first failure wins: coordinates, then marker text, then
 * duplicate ids, then counts. Count limits are inclusive: with the default of 128, 128 markers
 * pass and 129 are rejected.
 */
internal fun prepareTiandituRouteMapPayload(
    markers: List<RouteMapMarker>,
    polyline: List<RouteMapPoint>,
    focusPoint: RouteMapPoint?,
    maximumMarkerCount: Int = 128,
    maximumPolylinePointCount: Int = 256,
): RouteMapPayloadPreparation {
    // The focus point must pass the coordinate check too; a null focus adds nothing.
    val allPoints = markers.map { it.point } + polyline + listOfNotNull(focusPoint)
    if (!allPoints.all { it.isTiandituRenderable() }) {
        return RouteMapPayloadPreparation.Rejected("INVALID_COORDINATE", "地图坐标未通过天地图来源校验")
    }
    if (markers.any {
            // A null subtitle counts as length 0 and passes.
            it.id.isBlank() ||
                it.id.length > 256 ||
                it.title.length > 256 ||
                (it.subtitle?.length ?: 0) > 512
        }
    ) {
        return RouteMapPayloadPreparation.Rejected("INVALID_SCHEMA", "地图标记文本超过协议限制")
    }
    // Example: ids a, b, a give 2 distinct against 3 markers, so the input is rejected; an empty
    // list gives 0 == 0 and passes.
    if (markers.map { it.id }.distinct().size != markers.size) {
        return RouteMapPayloadPreparation.Rejected("INVALID_SCHEMA", "地图标记编号重复")
    }

    return if (markers.size > maximumMarkerCount || polyline.size > maximumPolylinePointCount) {
        RouteMapPayloadPreparation.Rejected("PAYLOAD_TOO_LARGE", "路线内容较多，请切换到单日查看")
    } else {
        RouteMapPayloadPreparation.Ready(markers, polyline, focusPoint)
    }
}

internal fun encodeTiandituRouteMapRender(
    markers: List<RouteMapMarker>,
    polyline: List<RouteMapPoint>,
    focusPoint: RouteMapPoint?,
    requestId: String,
    commandId: String?,
    nonce: Long,
    viewportInsetsDp: TiandituViewportInsetsDp? = null,
    cameraTarget: RouteMapPoint? = null,
    cameraZoom: Double? = null,
): TiandituRenderEncoding {
    val prepared = prepareTiandituRouteMapPayload(markers, polyline, focusPoint)
    if (prepared is RouteMapPayloadPreparation.Rejected) {
        return TiandituRenderEncoding.Rejected(prepared.code, prepared.message)
    }
    // An explicit cameraTarget wins over focusPoint; when both are null no camera command is built
    // and the next line drops commandId.
    val requestedCameraTarget = cameraTarget ?: focusPoint
    val cameraCommandId = commandId?.takeIf { requestedCameraTarget != null }
    // A camera move must carry a command id, so a target without commandId is rejected before any
    // encoding.
    if (requestedCameraTarget != null && cameraCommandId == null) {
        return TiandituRenderEncoding.Rejected("MISSING_COMMAND_ID", "地图聚焦命令缺少编号")
    }
    val focusCamera = requestedCameraTarget?.let {
        TiandituCameraCommand(
            id = cameraCommandId!!,
            kind = "focus",
            target = it.toProtocolCameraTarget(),
            zoom = cameraZoom ?: TiandituFocusZoom,
        )
    }
    // First try the full payload; if it is too large, retry without marker subtitles.
    for (includeEssentialSubtitle in listOf(true, false)) {
        val renderPayload = TiandituRenderPayload(
            markers = markers.map { marker ->
                marker.toProtocolMarker().let {
                    // Only the second pass clears subtitles; ids, titles and points are the same
                    // in both passes.
                    if (includeEssentialSubtitle) it else it.copy(subtitle = null)
                }
            },
            polyline = polyline.map { it.toProtocolPoint() },
            viewportInsetsDp = viewportInsetsDp,
            cameraCommand = focusCamera,
        )
        try {
            // markerCount and polylinePointCount are the input sizes, since dropping subtitles
            // removes no markers or points.
            return TiandituRenderEncoding.Ready(
                encodedMessage = TiandituMapProtocol.encode(
                    TiandituMapMessage(
                        type = TiandituMapMessageType.RENDER,
                        payload = renderPayload,
                        requestId = requestId,
                        commandId = cameraCommandId,
                        nonce = nonce,
                    ),
                ),
                markerCount = markers.size,
                polylinePointCount = polyline.size,
            )
        } catch (error: TiandituMapProtocolException) {
            // Any other encoder error ends the loop at once with its code; a too-large error moves
            // on to the next pass.
            if (error.error.code != "PAYLOAD_TOO_LARGE") {
                return TiandituRenderEncoding.Rejected(error.error.code, "地图暂时无法显示")
            }
        }
    }
    // Reached only when both passes, with and without subtitles, were too large for the encoder.
    return TiandituRenderEncoding.Rejected("PAYLOAD_TOO_LARGE", "路线内容较多，请切换到单日查看")
}

private fun RouteMapPoint.toProtocolPoint(): TiandituMapPoint =
    TiandituMapPoint(
        longitude = longitude,
        latitude = latitude,
        coordinateReference = coordinateReference.wireValue,
    )

private fun RouteMapPoint.toProtocolCameraTarget(): TiandituCameraTarget =
    TiandituCameraTarget(
        longitude = longitude,
        latitude = latitude,
        coordinateReference = coordinateReference.wireValue,
    )

private fun RouteMapMarker.toProtocolMarker(): TiandituMapMarker =
    TiandituMapMarker(
        id = id,
        title = title,
        subtitle = subtitle,
        point = point.toProtocolPoint(),
        selected = selected,
    )

/**
 * Requires the Tianditu coordinate reference and finite values within inclusive ranges, e.g.
 * longitude 180.0 passes but 180.5 fails.
 */
private fun RouteMapPoint.isTiandituRenderable(): Boolean =
    coordinateReference == RouteCoordinateReference.Tianditu &&
        longitude.isFinite() &&
        longitude in -180.0..180.0 &&
        latitude.isFinite() &&
        latitude in -90.0..90.0
