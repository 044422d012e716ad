/*
 * Builds in-memory sample routes for preview screens. Two private day values, each holding an id,
 * a label, a summary line and an ordered list of stops, feed the public routePreviewSamples list
 * of four routes. A stop can carry a children list of sub-stops, which happens only under the
 * first stop of day one. The day values are built once when the file loads and are shared by
 * reference across routes. Where a route needs a different id, label or summary, it uses a copy
 * call that replaces only those named fields, so the copied day keeps the same stops.
 */
package com.talnovik.triptz.feature.route

import androidx.compose.ui.graphics.Color

/**
 * Day one has three top-level stops timed 09:00, 14:00 and 17:00. The first of these holds three
 * children timed 10:10, 11:00 and 12:10, which fall between their parent's start and the next
 * top-level stop, so listing children right after their parent keeps the times ascending. All six
 * ids, children included, are distinct. The first and fourth routes use this value directly. The
 * second route uses a copy with id "erhai-day" and a new summary line, so it still shows these six
 * stops.
 */
private val beijingDayOne = RouteDayPreview(
    id = "day-1",
    label = "Day 1",
    time = "第一天 · 3个地点 · 约14km",
    locations = listOf(
        RouteLocationPreview(
            id = "forbidden-city",
            name = "故宫博物院",
            type = "人文",
            timeText = "09:00",
            address = "北京市东城区景山前街4号",
            remark = "建议预留 3-4 小时，午前从午门进入。",
            children = listOf(
                RouteLocationPreview(
                    id = "taihe",
                    name = "太和殿",
                    type = "子地点",
                    timeText = "10:10",
                    address = "故宫中轴线",
                    remark = "主殿拍照点",
                ),
                RouteLocationPreview(
                    id = "qianqing",
                    name = "乾清宫",
                    type = "子地点",
                    timeText = "11:00",
                    address = "内廷区域",
                    remark = "避开午后高峰",
                ),
                RouteLocationPreview(
                    id = "garden",
                    name = "御花园",
                    type = "子地点",
                    timeText = "12:10",
                    address = "故宫北侧",
                    remark = "出宫前休息",
                ),
            ),
        ),
        RouteLocationPreview(
            id = "tiananmen",
            name = "天安门广场",
            type = "城市地标",
            timeText = "14:00",
            address = "长安街",
            remark = "下午光线适合远景。",
        ),
        RouteLocationPreview(
            id = "wangfujing",
            name = "王府井步行街",
            type = "美食",
            timeText = "17:00",
            address = "王府井大街",
            remark = "晚餐和补给。",
        ),
    ),
)

/**
 * Day two has three flat stops with no children, timed 09:00, 14:00 and 17:30. Its ids differ from
 * all of day one's, so a route holding both days has nine distinct stop ids: six top-level and
 * three children. It is the second day of the first and fourth routes. The third route uses it as
 * its only day, copied with id "hangzhou-day" and label "半日" while the original summary line stays
 * unchanged.
 */
private val beijingDayTwo = RouteDayPreview(
    id = "day-2",
    label = "Day 2",
    time = "第二天 · 3个地点 · 约18km",
    locations = listOf(
        RouteLocationPreview(
            id = "temple",
            name = "天坛公园",
            type = "历史建筑",
            timeText = "09:00",
            address = "天坛东路",
            remark = "从祈年殿开始。",
        ),
        RouteLocationPreview(
            id = "hutong",
            name = "什刹海胡同",
            type = "街区",
            timeText = "14:00",
            address = "西城区",
            remark = "适合骑行和咖啡休息。",
        ),
        RouteLocationPreview(
            id = "drum",
            name = "鼓楼",
            type = "城市视野",
            timeText = "17:30",
            address = "鼓楼东大街",
            remark = "傍晚登高看城市天际线。",
        ),
    ),
)

/**
 * Preview fixtures with fixed display strings: labels such as subtitle, locationText and
 * distanceText are written by hand and not computed from days, so they can disagree with the
 * attached days. The Beijing route claims 8 locations but its two days hold 3 + 3 top-level
 * entries. The Sichuan, Dali and Xiamen routes reuse Beijing days, so their stops do not match
 * their titles.
 */
val routePreviewSamples: List<RoutePreview> = listOf(
    RoutePreview(
        id = "beijing-classic-3-days",
        title = "北京经典3日游",
        subtitle = "3天 · 8个地点 · 42km",
        regionName = "北京",
        description = "故宫、天坛与胡同一线串联，三天刚好把京城的古韵和烟火都走一遍。",
        daysText = "3天",
        locationText = "8个地点",
        distanceText = "约42km",
        savedText = "128人收藏",
        ratingText = "4.8",
        tags = listOf("北京", "故宫", "长城", "天坛"),
        days = listOf(beijingDayOne, beijingDayTwo),
        coverStart = Color(0xFFE9F1FF),
        coverEnd = Color(0xFFC8E0FF),
        tall = true,
    ),
    RoutePreview(
        id = "western-sichuan-hike",
        title = "川西秘境轻徒步",
        subtitle = "4天 · 10个地点 · 260km",
        regionName = "甘孜",
        description = "沿高原湖泊与雪山垭口慢走四天，适合第一次体验川西徒步的旅行者。",
        daysText = "4天",
        locationText = "10个地点",
        distanceText = "约260km",
        savedText = "96人收藏",
        ratingText = "4.7",
        tags = listOf("川西", "徒步", "雪山"),
        days = listOf(
            beijingDayOne.copy(
                id = "erhai-day",
                label = "Day 1",
                time = "第一天 · 5个地点 · 约18km",
            ),
        ),
        coverStart = Color(0xFFE7F7F0),
        coverEnd = Color(0xFFBDEED9),
        tall = false,
    ),
    RoutePreview(
        id = "dali-sunset-loop",
        title = "洱海骑行日落线",
        subtitle = "2天 · 6个地点 · 18km",
        regionName = "大理",
        description = "从大理古城一路骑到双廊，把苍山、海岸与落日留在一条最轻松的海边路线里。",
        daysText = "2天",
        locationText = "6个地点",
        distanceText = "约18km",
        savedText = "76人收藏",
        ratingText = "4.6",
        tags = listOf("洱海", "骑行", "海岸"),
        days = listOf(beijingDayTwo.copy(id = "hangzhou-day", label = "半日")),
        coverStart = Color(0xFFF0F9FF),
        coverEnd = Color(0xFFBAE6FD),
        tall = false,
    ),
    RoutePreview(
        id = "xiamen-coastline",
        title = "厦门海岸漫游",
        subtitle = "2天 · 5个地点 · 16km",
        regionName = "厦门",
        description = "沙坡尾、鼓浪屿到环岛路串成一条轻盈海风路线，适合周末松弛慢走。",
        daysText = "2天",
        locationText = "5个地点",
        distanceText = "约16km",
        savedText = "203人收藏",
        ratingText = "4.9",
        tags = listOf("厦门", "海岸", "人文"),
        days = listOf(beijingDayOne, beijingDayTwo),
        coverStart = Color(0xFFFFF7ED),
        coverEnd = Color(0xFFFED7AA),
        tall = true,
    ),
)
