/*
 * Wraps a region API with in-memory caches, so repeated lookups within six hours reuse earlier
 * answers instead of calling the network again. Each public method builds a query key, passes it
 * to its own cache store, and calls the matching API endpoint only when the store has to load.
 * City resolution is built on two of these cached lookups: an exact code search first, then a name
 * search. The same injected clock drives every store's expiry.
 */
package com.talnovik.triptz.feature.region

import com.talnovik.triptz.core.cache.MemoryCacheStore

class RegionRepository(
    private val api: RegionApi,
    clock: () -> Long = { System.currentTimeMillis() },
) {
    // Each endpoint has its own store, so an open lookup and a regular lookup with equal keys
    // never share results.
    private val openRegionOptionsCache = MemoryCacheStore<RegionOptionsQueryKey, List<OpenAdministrativeRegionOption>>(clock = clock)
    private val regionOptionsCache = MemoryCacheStore<RegionOptionsQueryKey, List<OpenAdministrativeRegionOption>>(clock = clock)
    private val openDiscoveryOptionsCache = MemoryCacheStore<RegionDiscoveryQueryKey, List<OpenAdministrativeRegionOption>>(clock = clock)
    private val discoveryOptionsCache = MemoryCacheStore<RegionDiscoveryQueryKey, List<OpenAdministrativeRegionOption>>(clock = clock)
    private val openPopularRegionsCache = MemoryCacheStore<String, List<OpenAdministrativeRegionOption>>(clock = clock)
    private val openLocatedCityCache = MemoryCacheStore<OpenLocatedCityQueryKey, OpenAdministrativeRegionOption>(clock = clock)

    suspend fun getOpenRegionOptions(
        parentCode: String? = null,
        keyword: String? = null,
        level: Int? = null,
        forceRefresh: Boolean = false,
    ): List<OpenAdministrativeRegionOption> {
        // Null parent, keyword and level are part of the key, so an unfiltered query gets its own
        // entry.
        return openRegionOptionsCache.load(
            key = RegionOptionsQueryKey(parentCode, keyword, level),
            ttlMillis = RegionOptionsCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.getOpenRegionOptions(parentCode = parentCode, keyword = keyword, level = level).requireData()
        }
    }

    suspend fun getRegionOptions(
        parentCode: String? = null,
        keyword: String? = null,
        level: Int? = null,
        forceRefresh: Boolean = false,
    ): List<OpenAdministrativeRegionOption> {
        return regionOptionsCache.load(
            key = RegionOptionsQueryKey(parentCode, keyword, level),
            ttlMillis = RegionOptionsCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.getRegionOptions(parentCode = parentCode, keyword = keyword, level = level).requireData()
        }
    }

    suspend fun getOpenRegionDiscoveryOptions(
        keyword: String,
        limit: Int = 30,
        forceRefresh: Boolean = false,
    ): List<OpenAdministrativeRegionOption> {
        return openDiscoveryOptionsCache.load(
            key = RegionDiscoveryQueryKey(keyword.trim(), limit),
            ttlMillis = RegionOptionsCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.getOpenRegionDiscoveryOptions(keyword = keyword.trim(), limit = limit).requireData()
        }
    }

    suspend fun getRegionDiscoveryOptions(
        keyword: String,
        limit: Int = 30,
        forceRefresh: Boolean = false,
    ): List<OpenAdministrativeRegionOption> {
        return discoveryOptionsCache.load(
            key = RegionDiscoveryQueryKey(keyword.trim(), limit),
            ttlMillis = RegionOptionsCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.getRegionDiscoveryOptions(keyword = keyword.trim(), limit = limit).requireData()
        }
    }

    suspend fun getOpenPopularRegions(forceRefresh: Boolean = false): List<OpenAdministrativeRegionOption> {
        return openPopularRegionsCache.load(
            key = "open-popular-regions",
            ttlMillis = RegionOptionsCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.getOpenPopularRegions().requireData()
        }
    }

    suspend fun resolveOpenLocatedCity(
        cityCode: String,
        cityName: String,
        forceRefresh: Boolean = false,
    ): OpenAdministrativeRegionOption? {
        val normalizedCode = cityCode.trim()
        // A blank code returns null before any cache or network access.
        if (normalizedCode.isBlank()) return null
        val normalizedName = cityName.trim()
        // The cache holds only matches: a miss leaves the loader by NoSuchElementException, so it
        // is returned as null and looked up again next time.
        return try {
        openLocatedCityCache.load(
            key = OpenLocatedCityQueryKey(normalizedCode, normalizedName),
            ttlMillis = RegionOptionsCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            // forceRefresh is also passed to the inner lookups, so their caches are reloaded too,
            // not only this one.
            resolveOpenLocatedCityUncached(normalizedCode, normalizedName, forceRefresh)
                ?: throw NoSuchElementException()
        }
        } catch (_: NoSuchElementException) {
            null
        }
    }

    private suspend fun resolveOpenLocatedCityUncached(
        cityCode: String,
        cityName: String,
        forceRefresh: Boolean,
    ): OpenAdministrativeRegionOption? {
        // The code is sent as a keyword, and the search may return other entries, so only an
        // option with exactly this code at city level counts.
        val directCityMatch = getOpenRegionOptions(
            keyword = cityCode,
            level = CityRegionLevel,
            forceRefresh = forceRefresh,
        ).firstOrNull { option ->
            option.code == cityCode && option.level == CityRegionLevel
        }
        if (directCityMatch != null) return directCityMatch

        // Fall back to a name search, matching by code or by the name without the city suffix.
        val matchName = normalizeCityName(cityName)
        // A name that is empty after trimming, or that is only the suffix, makes no discovery
        // call.
        if (matchName.isBlank()) return null
        // The keyword sent still carries the suffix, but matching compares stripped names: "Foo市"
        // matches an option labelled "Foo".
        return getOpenRegionDiscoveryOptions(keyword = cityName, forceRefresh = forceRefresh)
            .firstOrNull { option ->
                option.level == CityRegionLevel && (
                    option.code == cityCode ||
                        normalizeCityName(option.label) == matchName
                    )
            }
    }

    private companion object {
        const val CityRegionLevel = 2
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, or six hours, shared by all six stores.
         */
        const val RegionOptionsCacheTtlMillis = 6 * 60 * 60 * 1000L
    }
}

/**
 * Trims first and then removes at most one trailing suffix: " Foo市 " becomes "Foo", and "Foo市市"
 * becomes "Foo市".
 */
private fun normalizeCityName(value: String): String {
    return value.trim().removeSuffix("市")
}
