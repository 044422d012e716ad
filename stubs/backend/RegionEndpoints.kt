// Stands in for the app's backend: administrative regions (GB/T 2260 codes) and popular regions.
package com.talnovik.triptz.stubs.backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class RegionEndpoints {
    /** Level and parent follow from the code: province XX0000, city XXYY00, district XXYYZZ. */
    private inner class Region(val code: String, val name: String) {
        val level = when {
            code.endsWith("0000") -> 1
            code.endsWith("00") -> 2
            else -> 3
        }
        val parentCode = when (level) {
            1 -> null
            2 -> code.take(2) + "0000"
            else -> code.take(4) + "00"
        }
        val parent: Region? get() = parentCode?.let(regions::get)
        val isLeaf: Boolean get() = regions.values.none { it.parentCode == code }

        /** Names from the province down, a municipality's repeated name once: "北京市/东城区". */
        val fullName: String get() = generateSequence(this) { it.parent }.map { it.name }.toList().asReversed()
            .fold(listOf<String>()) { names, name -> if (names.lastOrNull() == name) names else names + name }
            .joinToString("/")

        fun matches(keyword: String): Boolean =
            code.startsWith(keyword) || fullName.contains(keyword, ignoreCase = true)

        fun toJson(): JsonObject = buildJsonObject {
            put("value", code)
            put("label", name)
            put("code", code)
            put("level", level)
            put("parentCode", parentCode)
            put("isLeaf", isLeaf)
            put("fullName", fullName)
        }
    }

    private val regions: Map<String, Region> = listOf(
        "110000" to "北京市", "110100" to "北京市", "110101" to "东城区", "110102" to "西城区",
        "110105" to "朝阳区", "110108" to "海淀区",
        "330000" to "浙江省", "330100" to "杭州市", "330102" to "上城区", "330105" to "拱墅区",
        "330106" to "西湖区", "330200" to "宁波市", "330203" to "海曙区", "330212" to "鄞州区",
        "460000" to "海南省", "460200" to "三亚市", "460202" to "海棠区", "460203" to "吉阳区",
        "510000" to "四川省", "510100" to "成都市", "510104" to "锦江区", "510107" to "武侯区",
        "530000" to "云南省", "530100" to "昆明市", "530102" to "五华区", "530103" to "盘龙区",
        "530700" to "丽江市", "530702" to "古城区", "532900" to "大理白族自治州", "532901" to "大理市",
    ).associate { (code, name) -> code to Region(code, name) }

    private val popularCodes = listOf("330100", "532900", "530700", "460200", "510100", "110100")

    fun register(router: Router) {
        router.get("api/open/app-popular-regions") { JsonArray(popularCodes.map { regions.getValue(it).toJson() }) }
        router.get("api/open/regions/discovery-options") { call -> discoveryOptions(call) }
        router.get("api/open/regions/options") { call -> options(call) }
        router.get("api/regions/discovery-options") { call -> call.requireUser().let { discoveryOptions(call) } }
        router.get("api/regions/options") { call -> call.requireUser().let { options(call) } }
    }

    /** Cities and districts matching the keyword, cities first; a blank keyword finds nothing. */
    private fun discoveryOptions(call: Call): JsonArray {
        val limit = call.queryInt("limit") ?: 30
        if (limit !in 1..100) badRequest("limit 须在 1 到 100 之间")
        val keyword = call.query("keyword") ?: return JsonArray(emptyList())
        return JsonArray(
            regions.values.filter { it.level > 1 && it.matches(keyword) }
                .sortedWith(compareBy({ it.level }, { it.code }))
                .take(limit)
                .map { it.toJson() },
        )
    }

    /**
     * Children of parentCode; without a parent, the regions of the given level, or the provinces
     * when no level is given. The keyword narrows either.
     */
    private fun options(call: Call): JsonArray {
        val parentCode = call.query("parentCode")
        if (parentCode != null && !CodePattern.matches(parentCode)) badRequest("行政区划代码格式不正确")
        val level = call.queryInt("level")
        if (level != null && level !in 1..3) badRequest("行政区级别不正确")
        val keyword = call.query("keyword")
        return JsonArray(
            regions.values.filter { region ->
                (if (parentCode != null) region.parentCode == parentCode else region.level == (level ?: 1)) &&
                    (level == null || region.level == level) &&
                    (keyword == null || region.matches(keyword))
            }.sortedBy { it.code }.map { it.toJson() },
        )
    }

    private companion object {
        val CodePattern = Regex("^\\d{6}$")
    }
}
