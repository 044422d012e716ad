/*
 * Stands in for the Tianditu web service with fixed, offline answers, and no method reads
 * `apiKey`. Search filters four hard-coded Shenzhen and Beijing points of interest. Reverse
 * geocoding picks a Shenzhen or Beijing answer from longitude alone. Driving routes are built by
 * inserting an offset midpoint between consecutive request points. Nothing changes between calls,
 * so results depend only on the arguments.
 */
package com.talnovik.triptz.core.map.tianditu

import com.talnovik.triptz.core.map.RouteCoordinateReference

object AndroidUiTestTiandituWebService : TiandituWebService {

    /**
     * Holds the four fixed candidates. `testItem` derives district, city and city code from each
     * longitude.
     */
    private val candidates = listOf(
        testItem("ui-test-shenzhen-bay-park", "深圳湾公园", "广东省 深圳市 南山区 深圳湾公园", 113.9466, 22.5214),
        testItem("ui-test-shenzhen-bay-port", "深圳湾口岸", "广东省 深圳市 南山区 东滨路", 113.9445, 22.5047),
        testItem("ui-test-shenzhen-talent-park", "深圳人才公园", "广东省 深圳市 南山区 科苑南路", 113.9419, 22.5232),
        testItem("ui-test-beihai-park", "北海公园东门", "北京市 东城区 文津街1号", 116.3891, 39.9255),
    )

    override suspend fun search(
        apiKey: String,
        request: TiandituSearchRequest,
    ): TiandituSearchResult {
        // An empty or blank keyword matches every candidate, because `contains("")` is true. A
        // keyword containing 深圳湾 also matches every Shenzhen item: "深圳湾附近" returns all three
        // Shenzhen entries, although no title or address contains it.
        val keyword = request.keyword.trim()
        return TiandituSearchResult(
            candidates
                .filter {
                    it.title.contains(keyword, ignoreCase = true) ||
                        it.address.orEmpty().contains(keyword, ignoreCase = true) ||
                        (keyword.contains("深圳湾") && it.cityName == "深圳市")
                }
                .take(8),
        )
    }

    override suspend fun reverseGeocode(
        apiKey: String,
        point: TiandituServicePoint,
    ): TiandituGeocodeResult {
        // Longitude below 115.0 selects the Shenzhen answer and anything else selects Beijing,
        // whatever the latitude. For example, 113.9 gives 深圳市/440300 and 116.4 gives 北京市/110100.
        val shenzhen = point.longitude < 115.0
        return TiandituGeocodeResult(
            formattedAddress = if (shenzhen) "广东省深圳市南山区测试地点" else "北京市东城区测试地点",
            poiName = "测试地图选点",
            roadName = null,
            cityName = if (shenzhen) "深圳市" else "北京市",
            cityCode = if (shenzhen) "440300" else "110100",
            provinceName = if (shenzhen) "广东省" else "北京市",
            point = point,
        )
    }

    override suspend fun drivingRoute(
        apiKey: String,
        request: TiandituDrivingRouteRequest,
    ): TiandituDrivingRouteResult {
        // Each consecutive pair gets a midpoint shifted +0.001 in longitude and −0.001 in
        // latitude, so it lies off the straight segment. Only the first pair adds its start, since
        // each later start is the previous end. So n points give 2n−1 route points (3 → 5), and
        // fewer than two points give an empty list.
        val routePoints = buildList {
            request.points.zipWithNext().forEachIndexed { index, (start, end) ->
                val mid = TiandituServicePoint(
                    longitude = (start.longitude + end.longitude) / 2.0 + 0.001,
                    latitude = (start.latitude + end.latitude) / 2.0 - 0.001,
                    coordinateReference = RouteCoordinateReference.Tianditu,
                )
                if (index == 0) add(start)
                add(mid)
                add(end)
            }
        }
        return TiandituDrivingRouteResult(routePoints, null, null)
    }

    /**
     * The same `id` fills both `id` and `poiId`.
     */
    private fun testItem(
        id: String,
        title: String,
        address: String,
        longitude: Double,
        latitude: Double,
    ) = TiandituSearchItem(
        id = id,
        poiId = id,
        title = title,
        address = address,
        district = if (longitude < 115.0) "南山区" else "东城区",
        cityName = if (longitude < 115.0) "深圳市" else "北京市",
        cityCode = if (longitude < 115.0) "440300" else "110100",
        point = TiandituServicePoint(
            longitude = longitude,
            latitude = latitude,
            coordinateReference = RouteCoordinateReference.Tianditu,
        ),
    )
}
