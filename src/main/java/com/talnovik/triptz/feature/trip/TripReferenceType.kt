/*
 * Defines three reference kinds. Each has a full title, a shorter title and a brand icon taken
 * from the app's icon set.
 */
package com.talnovik.triptz.feature.trip

import com.talnovik.triptz.ui.brand.TriptzBrandIcons
import com.talnovik.triptz.ui.brand.TriptzIconSource

internal enum class TripReferenceType(
    val title: String,
    val shortTitle: String,
    val icon: TriptzIconSource,
) {
    Cms(
        title = "内容参考",
        shortTitle = "内容",
        icon = TriptzIconSource.Brand(TriptzBrandIcons.Article),
    ),
    Route(
        title = "路线参考",
        shortTitle = "路线",
        icon = TriptzIconSource.Brand(TriptzBrandIcons.Route),
    ),
    /**
     * The short title here is 订单, which is not a shortening of its full title.
     */
    Guide(
        title = "向导服务",
        shortTitle = "订单",
        icon = TriptzIconSource.Brand(TriptzBrandIcons.Guide),
    ),
}
