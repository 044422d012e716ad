/*
 * Tracks a map-picker selection that must be centered by a programmatic camera move before it can
 * be confirmed. A validated pending center is tagged with a camera command ID once its projected
 * position matches the camera target. The ack timeout starts only after that tag exists. An idle
 * event counts as the acknowledgement only when its source, command ID and center all match, and
 * confirming requires that no pending remains.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateProjector
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.ui.map.RouteMapCameraIdle
import com.talnovik.triptz.ui.map.RouteMapCameraSource
import com.talnovik.triptz.ui.map.RouteMapPoint
import kotlin.math.abs

/**
 * Per-axis tolerance in degrees, used both when tagging and when matching an idle center; e.g. a
 * difference of 0.000005 passes, 0.00002 fails.
 */
private const val RouteLocationPickerCenterToleranceDegrees = 0.00001
/**
 * Milliseconds, exposed through routeLocationPickerCenterAckTimeoutMillis.
 */
private const val RouteLocationPickerCenterAckTimeout = 4000L
/**
 * Pending centers can only be created in these references; any other yields null.
 */
private val RouteLocationPickerCenterReferences = setOf(
    RouteCoordinateReference.Tianditu,
    RouteCoordinateReference.Wgs84
)

/**
 * 把选中点投影到地图显示坐标系；仅当投影结果与目标相机位置在容差内一致时，
 * 才为 pending 挂上本次相机命令 ID，否则原样返回 pending。
 */
internal fun routeLocationPickerAttachCameraCommand(
    pending: RouteLocationPickerPendingCenter?,
    commandId: String,
    target: RouteMapPoint
): RouteLocationPickerPendingCenter? {
    // A blank command ID leaves the pending untagged, so routeLocationPickerShouldStartAckTimeout
    // stays false for it.
    if (pending == null || commandId.isBlank()) return pending
    // If projection yields null, the pending comes back unchanged and untagged.
    val projected = RouteCoordinateProjector.projectForRouteMapDisplay(
        RouteCoordinate(
            longitude = pending.longitude,
            latitude = pending.latitude,
            reference = pending.coordinateReference
        ),
        target.coordinateReference
    ) ?: return pending
    // A mismatch means the camera target is not this selection, so the command is not adopted.
    if (abs(projected.longitude - target.longitude) > RouteLocationPickerCenterToleranceDegrees ||
        abs(projected.latitude - target.latitude) > RouteLocationPickerCenterToleranceDegrees
    ) return pending

    // Keeps the projected coordinates and reference so later matching compares in the map's
    // display system rather than the original input.
    return pending.copy(
        longitude = projected.longitude,
        latitude = projected.latitude,
        coordinateReference = projected.reference,
        expectedCommandId = commandId
    )
}

/**
 * 只把 adapter 明确标记为程序相机触发、命令 ID 与 pending 完全相同且中心点在容差内一致的 idle 视为确认。
 */
internal fun routeLocationPickerMatchesCameraAck(
    pending: RouteLocationPickerPendingCenter?,
    idle: RouteMapCameraIdle
): Boolean {
    // A null or untagged pending never matches, whatever the idle event says.
    val commandId = pending?.expectedCommandId ?: return false
    return idle.source == RouteMapCameraSource.Programmatic &&
        idle.cameraCommandId == commandId &&
        pending.matches(idle.center)
}

/**
 * 确认条件：存在当前选择，且它等于已居中的选择 ID，并且没有尚待确认的 pending。
 */
internal fun routeLocationPickerCanConfirm(
    selectedId: String?,
    centeredSelectionId: String?,
    pending: RouteLocationPickerPendingCenter?
): Boolean = selectedId != null && selectedId == centeredSelectionId && pending == null

/**
 * 按 key 去重候选；若存在选中项，再从结果中剔除与选中项同 key 的候选。
 */
internal fun <T, K : Any> routeLocationPickerMarkerCandidates(
    candidates: List<T>,
    selected: T?,
    keySelector: (T) -> K
): List<T> {
    // keySelector returns a non-null key, so selectedKey is null only when nothing is selected;
    // distinctBy keeps the first candidate per key.
    val selectedKey = selected?.let(keySelector)
    return if (selectedKey == null) {
        candidates.distinctBy(keySelector)
    } else {
        candidates.distinctBy(keySelector).filterNot { keySelector(it) == selectedKey }
    }
}

/**
 * The reference must be identical, and a coordinate difference exactly equal to the tolerance
 * passes here as it does in the attach check.
 */
private fun RouteLocationPickerPendingCenter.matches(point: RouteMapPoint): Boolean =
    coordinateReference == point.coordinateReference &&
        abs(longitude - point.longitude) <= RouteLocationPickerCenterToleranceDegrees &&
        abs(latitude - point.latitude) <= RouteLocationPickerCenterToleranceDegrees

/**
 * 只有 pending 已挂上非空白的相机命令 ID 时才启动 ack 超时。
 */
internal fun routeLocationPickerShouldStartAckTimeout(pending: RouteLocationPickerPendingCenter?): Boolean =
    pending?.expectedCommandId?.isNotBlank() == true

internal fun routeLocationPickerCenterAckTimeoutMillis(): Long = RouteLocationPickerCenterAckTimeout

/**
 * 选择 ID 非空白、坐标系受支持且经纬度有限并在合法范围内时生成待居中状态，否则返回 null。
 */
internal fun routeLocationPickerPendingCenter(
    selectionId: String,
    longitude: Double,
    latitude: Double,
    coordinateReference: RouteCoordinateReference
): RouteLocationPickerPendingCenter? {
    // Ranges are inclusive, so longitude 180.0 and latitude -90.0 are accepted, while NaN and
    // infinities are rejected.
    if (selectionId.isBlank() ||
        coordinateReference !in RouteLocationPickerCenterReferences ||
        !longitude.isFinite() ||
        longitude !in -180.0..180.0 ||
        !latitude.isFinite() ||
        latitude !in -90.0..90.0
    ) return null

    return RouteLocationPickerPendingCenter(
        selectionId = selectionId,
        longitude = longitude,
        latitude = latitude,
        coordinateReference = coordinateReference
    )
}
