/*
 * Builds preview settlement data: four member lines, then two snapshots from copies of them,
 * "latest" keeping each line's flags and "draft" with every line confirmed and paid.
 */
package com.talnovik.triptz.feature.trip

private const val tripSettlementPreviewCurrentUserId = "me"

/**
 * The sixth value is the fourth minus the fifth, e.g. 2420 − 1700 = 720; the four results sum to
 * zero.
 */
internal val settlementLines = listOf(
    TripSettlementLinePreview("me", "me", "我", 2420.0, 1700.0, 720.0, true, true),
    TripSettlementLinePreview("xiaoman", "xiaoman", "小满", 1800.0, 1700.0, 100.0, true, false),
    TripSettlementLinePreview("linxi", "linxi", "林夕", 680.0, 1700.0, -1020.0, false, false),
    TripSettlementLinePreview("beibei", "beibei", "北北", 900.0, 1700.0, -800.0, false, false),
)

/**
 * Copies tag each line with the "latest" snapshot id.
 */
private val latestSettlementLines = settlementLines.map { it.copy(settlementId = "latest") }

internal val settlementSnapshots = listOf(
    TripSettlementSnapshotPreview("latest", "最新快照", "确认中", latestSettlementLines),
    TripSettlementSnapshotPreview(
        "draft",
        "第一次试算",
        "已完成",
        settlementLines.map { it.copy(confirmed = true, paid = true, settlementId = "draft") },
    ),
)
