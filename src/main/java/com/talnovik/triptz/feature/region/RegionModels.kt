/*
 * Serves region choices from a fixed, in-memory preview table instead of a live source. The table
 * entries point to their parents by code. The functions filter by parent and level, search every
 * level below the top by keyword, and return a fixed list of popular picks. The search and popular
 * results get a slash-joined full name by walking up the parent chain.
 */
package com.talnovik.triptz.feature.region

/**
 * There are three levels, and each lower entry names an existing entry one level up as its parent.
 */
private val previewAdministrativeRegions = listOf(
    OpenAdministrativeRegionOption("330000", "浙江", "330000", 1, null, false),
    OpenAdministrativeRegionOption("110000", "北京", "110000", 1, null, false),
    OpenAdministrativeRegionOption("510000", "四川", "510000", 1, null, false),
    OpenAdministrativeRegionOption("330100", "杭州", "330100", 2, "330000", false),
    OpenAdministrativeRegionOption("330200", "宁波", "330200", 2, "330000", true),
    OpenAdministrativeRegionOption("110100", "北京市", "110100", 2, "110000", false),
    OpenAdministrativeRegionOption("510100", "成都", "510100", 2, "510000", false),
    OpenAdministrativeRegionOption("330106", "西湖区", "330106", 3, "330100", true),
    OpenAdministrativeRegionOption("330105", "拱墅区", "330105", 3, "330100", true),
    OpenAdministrativeRegionOption("110101", "东城区", "110101", 3, "110100", true),
    OpenAdministrativeRegionOption("510107", "武侯区", "510107", 3, "510100", true),
)

internal fun OpenAdministrativeRegionOption.toRecentOption(): RecentAdministrativeRegionOption {
    return RecentAdministrativeRegionOption(
        value = value,
        label = label,
        code = code,
        level = level,
        parentCode = parentCode,
        isLeaf = isLeaf,
        fullName = fullName,
    )
}

internal fun previewAdministrativeRegionOptions(
    parentCode: String?,
    keyword: String? = null,
    level: Int?,
): List<OpenAdministrativeRegionOption> {
    // A null keyword becomes empty, and trimming makes a keyword of only spaces count as no
    // filter.
    val normalizedKeyword = keyword.orEmpty().trim()
    // The parent code must match exactly, so a null parentCode returns only top-level entries. For
    // example, "330100" with level 3 yields 330106 and 330105.
    return previewAdministrativeRegions.filter { option ->
        option.parentCode == parentCode &&
            (level == null || option.level == level) &&
            (normalizedKeyword.isBlank() || option.matchesKeyword(normalizedKeyword))
    }
}

internal fun previewAdministrativeRegionDiscoveryOptions(
    keyword: String?,
    limit: Int = 30,
): List<OpenAdministrativeRegionOption> {
    val normalizedKeyword = keyword.orEmpty().trim()
    // A blank search returns nothing rather than the whole table.
    if (normalizedKeyword.isBlank()) {
        return emptyList()
    }
    // For keyword "330", codes 330100 and 330200 (level 2) come before 330105 and 330106 (level
    // 3). Full names are built only for the entries that survive take.
    return previewAdministrativeRegions
        .filter { option -> option.level > 1 && option.matchesKeyword(normalizedKeyword) }
        .sortedWith(compareBy<OpenAdministrativeRegionOption> { it.level }.thenBy { it.code })
        .take(limit)
        .map { option -> option.copy(fullName = previewAdministrativeRegions.buildPreviewFullName(option)) }
}

internal fun previewPopularAdministrativeRegions(): List<OpenAdministrativeRegionOption> {
    // Each first call throws if its code is missing, and the result keeps this listed order.
    return listOf(
        previewAdministrativeRegions.first { option -> option.code == "330100" },
        previewAdministrativeRegions.first { option -> option.code == "510100" },
        previewAdministrativeRegions.first { option -> option.code == "110100" },
    ).map { option ->
        option.copy(fullName = previewAdministrativeRegions.buildPreviewFullName(option))
    }
}

private fun OpenAdministrativeRegionOption.matchesKeyword(keyword: String): Boolean {
    // The match is a case-insensitive substring check, and a null fullName counts as empty.
    return label.contains(keyword, ignoreCase = true) ||
        code.contains(keyword, ignoreCase = true) ||
        value.contains(keyword, ignoreCase = true) ||
        fullName.orEmpty().contains(keyword, ignoreCase = true)
}

// Joins the labels of all ancestors and the option itself with "/".
private fun List<OpenAdministrativeRegionOption>.buildPreviewFullName(
    option: OpenAdministrativeRegionOption,
): String {
    // The walk stops at the option's own label when it has no parent code or the code matches
    // nothing. For example, 330106 gives "浙江/杭州/西湖区".
    val parent = option.parentCode?.let { parentCode ->
        firstOrNull { region -> region.code == parentCode }
    } ?: return option.label
    return buildPreviewFullName(parent) + "/" + option.label
}
