/*
 * Turns settlement data into display text, picks the current user's ID from settlement lines, and
 * wraps MutableState writes for the settlement screen. The text helpers are pure and return a
 * fixed fallback string when the input doesn't match. The ID resolver checks preview lines first,
 * then snapshot lines.
 */
package com.talnovik.triptz.feature.trip

import androidx.compose.runtime.MutableState

/**
 * 目的：把展示名为空的结算参与者转换成可展示的成员 ID 短文本。
 * 输入：原始展示名，以及兜底成员 ID。
 * 输出：返回非空展示名；去除首尾空白后为空时使用成员 ID 前 4 位。
 * 边界：只处理展示文本，不改变用户、成员或结算记录本身。
 */
internal fun String?.toTripSettlementDisplayName(fallbackId: String): String {
    // Trimming comes first, so an all-space name counts as empty. For example, "  " with
    // fallbackId "abc12345" gives "成员 abc1". An ID shorter than four characters is used whole.
    return this
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?: "成员 ${fallbackId.take(4)}"
}

/**
 * 目的：把结算状态值转为中文。
 * 输入：结算状态值。
 * 输出：用户可读状态文本；未知值做兜底。
 */
internal fun Int.toTripSettlementStatusText(): String = when (this) {
    // Any other value, including 0 and negative numbers, goes to the else branch.
    1 -> "草稿"
    2 -> "确认中"
    3 -> "已完成"
    else -> "未知"
}

/**
 * 目的：把账单主题值译为用户可读中文。
 * 输入：主题值（不区分大小写）。
 * 输出：「餐饮 / 交通 / 住宿 / ...」中文标签；无法识别时为「其他」。
 */
internal fun String.toSettlementBillSubjectText(): String {
    // The input is lowercased but not trimmed, so " food" with a leading space matches nothing and
    // gives "其他".
    return when (lowercase()) {
        "food", "meal", "meals", "catering" -> "餐饮"
        "stay", "hotel", "accommodation" -> "住宿"
        "transportation", "transport", "traffic" -> "交通"
        "shopping", "shop" -> "购物"
        "supply", "supplies", "equipment" -> "物资"
        "communication", "network", "phone" -> "通讯"
        "insurance" -> "保险"
        "entertainment" -> "娱乐"
        "ticket", "tickets" -> "门票"
        "emergency" -> "应急"
        else -> "其他"
    }
}

/**
 * 目的：优先使用传入的 currentUserId（需出现在结算线路中）；否则依次用 userId 为 "me"、名称为 "我" 的线路兜底。
 * 输入：当前用户 ID、预览线路、快照线路、成员 ID。
 * 输出：当前用户 userId；都无法确认时返回 null。
 */
internal fun resolveTripSettlementCurrentUserId(
    currentUserId: String?,
    previewLines: List<TripSettlementLinePreview> = emptyList(),
    snapshotLines: List<TripSettlementLinePreview> = emptyList(),
    memberIds: Collection<String> = emptyList(),
): String? {
    // The set holds the IDs from both lists, with duplicates merged. It is used only to check that
    // currentUserId actually appears in a line.
    val known = (previewLines + snapshotLines).map { it.userId }.toSet()
    // A null, blank or unlisted currentUserId is not returned; the fallbacks below are tried
    // instead.
    if (!currentUserId.isNullOrBlank() && currentUserId in known) return currentUserId
    // Every line in both lists is checked for userId "me" before any line is checked for the name
    // "我". Within each check, preview lines come before snapshot lines.
    return (previewLines + snapshotLines).firstOrNull { it.userId == "me" }?.userId
        ?: (previewLines + snapshotLines).firstOrNull { it.name == "我" }?.userId
}

// Setters for the settlement screen's remembered state.
private fun MutableState<TripSettlementPage>.setTripSettlementPage(value: TripSettlementPage) {
    // Assigning value makes Compose readers of this state recompose.
    this.value = value
}

private fun MutableState<Map<String, String>>.setTripSettlementMap(value: Map<String, String>) {
    this.value = value
}

private fun MutableState<String>.setTripSettlementText(value: String) {
    this.value = value
}

private fun MutableState<List<TripSettlementLinePreview>>.setTripSettlementLinePreviews(
    value: List<TripSettlementLinePreview>,
) {
    this.value = value
}

private fun MutableState<List<TripSettlementSnapshotPreview>>.setTripSettlementSnapshotPreviews(
    value: List<TripSettlementSnapshotPreview>,
) {
    this.value = value
}

private fun MutableState<String>.setTripSettlementInput(value: String) {
    this.value = value
}

private fun MutableState<String>.setTripSettlementLabel(value: String) {
    this.value = value
}

private fun MutableState<TripSettlementBillDetailsUiState>.setTripSettlementBillDetailsState(
    value: TripSettlementBillDetailsUiState,
) {
    this.value = value
}

private fun MutableState<String>.setTripSettlementSelectedText(value: String) {
    this.value = value
}
