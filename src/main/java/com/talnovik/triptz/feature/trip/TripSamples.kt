package com.talnovik.triptz.feature.trip

import androidx.compose.ui.graphics.Color

/**
 * Sample trips covering planning, in-progress, completed and archived states; only the archived
 * entry passes the archived flag as true and fills the positional field that follows it.
 */
val tripSamples: List<TripSummary> = listOf(
    TripSummary(
        "sichuan-loop",
        "\u4e94\u6708\u5ddd\u897f\u5c0f\u73af\u7ebf",
        TripStatus.Planning,
        "2026-05-18",
        "2026-05-23",
        "5\u670818\u65e5 - 5\u670823\u65e5",
        "\u4eca\u5929\u66f4\u65b0",
        "6\u5929",
        4,
        false,
        coverStart = Color(0xFFE7F7F0),
        coverEnd = Color(0xFFBDEED9),
        shareCode = "8K2Q",
        unreadCount = 1,
        pendingJoinRequestCount = 3,
    ),
    TripSummary(
        "city-weekend",
        "\u676d\u5dde\u5468\u672b CityWalk",
        TripStatus.InProgress,
        "2026-05-30",
        "2026-05-31",
        "\u4eca\u5929 - \u660e\u5929",
        "2\u5c0f\u65f6\u524d\u66f4\u65b0",
        "2\u5929",
        2,
        false,
        coverStart = Color(0xFFE9F1FF),
        coverEnd = Color(0xFFC8E0FF),
        shareCode = "CITY",
    ),
    TripSummary(
        "lake-camping",
        "\u5343\u5c9b\u6e56\u9732\u8425\u590d\u76d8",
        TripStatus.Completed,
        "2026-04-13",
        "2026-04-14",
        "4\u670813\u65e5 - 4\u670814\u65e5",
        "\u5df2\u5b8c\u6210",
        "2\u5929",
        5,
        false,
        coverStart = Color(0xFFFFF7ED),
        coverEnd = Color(0xFFFED7AA),
        shareCode = "LAKE",
    ),
    TripSummary(
        "winter-archive",
        "\u51ac\u65e5\u6d77\u5c9b\u884c\u7a0b",
        TripStatus.Completed,
        "2026-01-08",
        "2026-01-11",
        "1\u670808\u65e5 - 1\u670811\u65e5",
        "\u5df2\u5f52\u6863",
        "4\u5929",
        3,
        true,
        "4\u670829\u65e5\u5f52\u6863",
        Color(0xFFEDE9FE),
        Color(0xFFD8B4FE),
        "ISLE",
    ),
)
