/*
 * Loads a tab-separated administrative-division catalog from app assets, validates it, and answers
 * lookups between six-digit region codes, nine-digit Tianditu codes, city codes and names. parse
 * reads every line, checks the leading "#key=value" metadata against the expected constants, then
 * the column header, then each row, and throws IllegalArgumentException on any mismatch. The
 * instance builds three immutable views of the entries: one by region code, one grouped by
 * Tianditu code, and a filtered list for name matching. resolveCityRegionCode tries the code maps
 * first and falls back to name matching.
 */
package com.talnovik.triptz.core.map.tianditu

import android.content.Context
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

internal class TiandituAdminCodeCatalog private constructor(
    val sourceVersion: String,
    val sourceSha256: String,
    entries: List<Entry>
) {
    data class Entry(
        val regionCode: String,
        val tiandituCode: String,
        val cityRegionCode: String?,
        val level: Int,
        val name: String
    )

    /**
     * associateBy keeps the last entry for a repeated key; parse rejects repeats, but fromEntries
     * does not.
     */
    private val byRegionCode = entries.associateBy(Entry::regionCode)
    private val byTiandituCode = entries.groupBy(Entry::tiandituCode)
    /**
     * Only entries that point to a city take part in name matching, and the generic division names
     * are excluded so that they never produce a match.
     */
    private val cityLookupEntries = entries
        .filter { it.cityRegionCode != null && it.name !in GenericAdministrativeNames }
        .distinctBy { listOf(it.regionCode, it.name, it.cityRegionCode) }

    /**
     * Returns null for null input or anything other than exactly six digits after trimming, so "
     * 110101 " is found but "11010" is not.
     */
    fun tiandituCodeForRegion(regionCode: String?): String? {
        return regionCode?.trim()?.takeIf(RegionCodePattern::matches)?.let(byRegionCode::get)?.tiandituCode
    }

    fun resolveCityRegionCode(adminCode: String?, localName: String?): String? {
        // A Tianditu code wins only when all its entries agree on a single city code; otherwise
        // the same string is retried as a region code.
        adminCode?.trim()?.takeIf(String::isNotEmpty)?.let { code ->
            byTiandituCode[code]
                ?.mapNotNull(Entry::cityRegionCode)
                ?.distinct()
                ?.singleOrNull()
                ?.let { return it }
            byRegionCode[code]?.cityRegionCode?.let { return it }
        }
        val selectedText = localName.orEmpty().normalizeAdministrativeText()
        if (selectedText.isEmpty()) return null
        // Matching is by containment: an entry matches when its normalized name appears anywhere
        // inside the normalized local name.
        val matches = cityLookupEntries.filter { selectedText.contains(it.name.normalizeAdministrativeText()) }
        // The deepest level wins, then the longest name within it. For example, with level-3
        // matches named with 2 and 3 characters, only the 3-character level-3 entries are kept.
        val level = matches.maxOfOrNull(Entry::level) ?: return null
        val nameLength = matches
            .filter { it.level == level }
            .maxOfOrNull { it.name.normalizeAdministrativeText().length }
            ?: return null
        // Ties that point to different cities give null rather than an arbitrary pick.
        return matches
            .filter { it.level == level && it.name.normalizeAdministrativeText().length == nameLength }
            .mapNotNull(Entry::cityRegionCode)
            .distinct()
            .singleOrNull()
    }

    fun cityName(regionCode: String?): String? =
        regionCode?.trim()
            ?.let(byRegionCode::get)
            ?.name
            ?.takeIf(String::isNotBlank)

    companion object {
        const val AssetPath = "route-map/tianditu-admin-code-catalog.tsv"
        const val ExpectedSourceSha256 = "d0ac34c4e2245a64fc54f0ae1696f6dd5553abc0e316e38834c14de5a610a49e"
        const val ExpectedSourceVersion = "AdminCode.csv@2026-08-07"
        private val RegionCodePattern = Regex("^[0-9]{6}$")
        private val TiandituCodePattern = Regex("^[0-9]{9}$")
        private val SourceHashPattern = Regex("^[0-9a-f]{64}$")
        private val GenericAdministrativeNames = setOf("市辖区", "县", "省直辖县级行政区划", "自治区直辖县级行政区划")
        private const val Header = "regionCode\ttiandituCode\tcityRegionCode\tlevel\tname"

        @Throws(IOException::class)
        fun fromAssets(context: Context): TiandituAdminCodeCatalog {
            return context.assets.open(AssetPath).use { stream ->
                parse(stream)
            }
        }

        // Skips all validation and stamps the expected version and hash onto the given entries.
        internal fun fromEntries(entries: List<Entry>): TiandituAdminCodeCatalog =
            TiandituAdminCodeCatalog(
                sourceVersion = ExpectedSourceVersion,
                sourceSha256 = ExpectedSourceSha256,
                entries = entries
            )

        internal fun parse(inputStream: InputStream): TiandituAdminCodeCatalog {
            // The whole file is held in memory so metadata and rows can be scanned separately.
            val lines = InputStreamReader(inputStream, Charsets.UTF_8).buffered().useLines { it.toList() }
            // Leading "#key=value" lines carry the source metadata.
            val metadata = lines.takeWhile { it.startsWith("#") }
                .mapNotNull { line ->
                    val separator = line.indexOf('=')
                    // A separator at index 0 or 1 means there is no '=' or the key is empty, as in
                    // "#=x", so the line is ignored.
                    if (separator <= 1) null else line.substring(1, separator).trim() to line.substring(separator + 1).trim()
                }
                .toMap()
            val sourceVersion = metadata["sourceVersion"]
                ?.takeIf { it == ExpectedSourceVersion }
                ?: throw IllegalArgumentException("天地图行政区目录来源版本无效")
            // The hash is lowercased first, so an uppercase hash in the file is accepted.
            val sourceSha256 = metadata["sourceSha256"]
                ?.lowercase()
                ?.takeIf { it.matches(SourceHashPattern) && it == ExpectedSourceSha256 }
                ?: throw IllegalArgumentException("天地图行政区目录来源哈希无效")

            // The header must be the first line that is neither a comment nor blank.
            val rows = lines.dropWhile { it.startsWith("#") || it.isBlank() }
            if (rows.firstOrNull() != Header) {
                throw IllegalArgumentException("天地图行政区目录表头无效")
            }
            val entries = rows
                .drop(1)
                .filter { it.isNotBlank() }
                .mapIndexed { index, line ->
                    val fields = line.split('\t')
                    if (fields.size != 5) {
                        // The reported number counts the header as row 1 and skips blank rows, so
                        // it is not the file's line number.
                        throw IllegalArgumentException("天地图行政区目录第 ${index + 2} 行字段数量无效")
                    }
                    val entry = Entry(
                        regionCode = fields[0].trim(),
                        tiandituCode = fields[1].trim(),
                        cityRegionCode = fields[2].trim().ifEmpty { null },
                        level = fields[3].trim().toIntOrNull() ?: 0,
                        name = fields[4].trim()
                    )
                    require(entry.regionCode.matches(RegionCodePattern)) { "天地图行政区目录 regionCode 无效" }
                    require(entry.tiandituCode.matches(TiandituCodePattern)) { "天地图行政区目录 tiandituCode 无效" }
                    // A missing city code passes; a present one must be six digits.
                    require(entry.cityRegionCode?.matches(RegionCodePattern) != false) { "天地图行政区目录 cityRegionCode 无效" }
                    require(entry.level in 1..3) { "天地图行政区目录 level 无效" }
                    entry
                }
            require(entries.isNotEmpty()) { "天地图行政区目录为空" }
            require(entries.groupBy(Entry::regionCode).all { it.value.size == 1 }) { "天地图行政区目录包含重复 regionCode" }
            return TiandituAdminCodeCatalog(sourceVersion, sourceSha256, entries)
        }
    }
}

/**
 * Removing all whitespace lets names with spaces in them still match.
 */
private fun String.normalizeAdministrativeText(): String =
    trim().replace(Regex("\\s+"), "").lowercase()
