/*
 * Serves the home feeds, the comment pages and the detail pages from the open API through five
 * in-memory caches, one per query type. Each resource has three methods: a suspend getter that
 * goes through the cache's load with a TTL and a forceRefresh flag, a peek that reads whatever
 * entry is held, and a freshness check against the same TTL. All five caches share one injected
 * clock. Warmup methods fill the first feed pages, and the route invalidation drops route list
 * pages and route details together.
 */
package com.talnovik.triptz.feature.home

import com.talnovik.triptz.core.cache.MemoryCacheStore
import com.talnovik.triptz.core.network.PagedResult

/**
 * The clock returns milliseconds and is passed to every cache, so a test can supply its own time
 * source and move all five stores' expiry together.
 */
class HomeRepository(
    private val api: HomeApi,
    clock: () -> Long = { System.currentTimeMillis() },
) {
    // The key carries every argument sent to the API, so each keyword, region, category, page and
    // page size combination is stored as its own entry.
    private val openCmsContentsCache = MemoryCacheStore<OpenCmsContentsQueryKey, PagedResult<OpenCmsContentListItem>>(
        clock = clock,
    )
    private val openTravelRoutesCache = MemoryCacheStore<OpenTravelRoutesQueryKey, PagedResult<OpenTravelRouteListItem>>(
        clock = clock,
    )
    // Detail entries are keyed by the bare content id string, and route details further down by
    // the bare slug.
    private val openCmsContentDetailCache = MemoryCacheStore<String, OpenCmsContentDetail>(
        clock = clock,
    )
    // Comment pages are keyed by content id plus page and page size, so page 2 of one item never
    // collides with page 1 of it or of another item.
    private val openCmsCommentCache = MemoryCacheStore<OpenCmsCommentsQueryKey, PagedResult<OpenCmsCommentListItem>>(
        clock = clock,
    )
    private val openTravelRouteDetailCache = MemoryCacheStore<String, OpenTravelRouteDetail>(
        clock = clock,
    )

    // Builds the same key that peekOpenCmsContents and isOpenCmsContentsFresh build from identical
    // arguments; forceRefresh is handed straight to the cache's load.
    suspend fun getOpenCmsContents(
        keyword: String? = null,
        regionCode: String? = null,
        categorySlug: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        forceRefresh: Boolean = false,
    ): PagedResult<OpenCmsContentListItem> = openCmsContentsCache.load(
        key = OpenCmsContentsQueryKey(
            keyword = keyword,
            regionCode = regionCode,
            categorySlug = categorySlug,
            page = page,
            pageSize = pageSize,
        ),
        ttlMillis = FeedCacheTtlMillis,
        forceRefresh = forceRefresh,
    ) {
        // The loader captures the same arguments used for the key, so the stored page always
        // matches the key it sits under.
        api.getOpenCmsContents(
            keyword = keyword,
            regionCode = regionCode,
            categorySlug = categorySlug,
            page = page,
            pageSize = pageSize,
        ).requireData()
    }

    // Unlike the freshness check, peek is given no TTL, so the caller gets whatever value the
    // store still holds for this key, or null.
    fun peekOpenCmsContents(
        keyword: String? = null,
        regionCode: String? = null,
        categorySlug: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): PagedResult<OpenCmsContentListItem>? = openCmsContentsCache.peek(
        OpenCmsContentsQueryKey(
            keyword = keyword,
            regionCode = regionCode,
            categorySlug = categorySlug,
            page = page,
            pageSize = pageSize,
        ),
    )?.value

    // Uses FeedCacheTtlMillis, the same TTL as the getter; if one of the two TTLs is changed
    // without the other, this check and the getter's reuse decision can disagree.
    fun isOpenCmsContentsFresh(
        keyword: String? = null,
        regionCode: String? = null,
        categorySlug: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): Boolean = openCmsContentsCache.hasFresh(
        key = OpenCmsContentsQueryKey(
            keyword = keyword,
            regionCode = regionCode,
            categorySlug = categorySlug,
            page = page,
            pageSize = pageSize,
        ),
        ttlMillis = FeedCacheTtlMillis,
    )

    suspend fun getOpenTravelRoutes(
        keyword: String? = null,
        regionCode: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        forceRefresh: Boolean = false,
    ): PagedResult<OpenTravelRouteListItem> = openTravelRoutesCache.load(
        key = OpenTravelRoutesQueryKey(
            keyword = keyword,
            regionCode = regionCode,
            page = page,
            pageSize = pageSize,
        ),
        ttlMillis = FeedCacheTtlMillis,
        forceRefresh = forceRefresh,
    ) {
        api.getOpenTravelRoutes(
            keyword = keyword,
            regionCode = regionCode,
            page = page,
            pageSize = pageSize,
        ).requireData()
    }

    fun peekOpenTravelRoutes(
        keyword: String? = null,
        regionCode: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): PagedResult<OpenTravelRouteListItem>? = openTravelRoutesCache.peek(
        OpenTravelRoutesQueryKey(
            keyword = keyword,
            regionCode = regionCode,
            page = page,
            pageSize = pageSize,
        ),
    )?.value

    fun isOpenTravelRoutesFresh(
        keyword: String? = null,
        regionCode: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): Boolean = openTravelRoutesCache.hasFresh(
        key = OpenTravelRoutesQueryKey(
            keyword = keyword,
            regionCode = regionCode,
            page = page,
            pageSize = pageSize,
        ),
        ttlMillis = FeedCacheTtlMillis,
    )

    // The two loads run one after another in the calling coroutine, so the routes request starts
    // only after the contents call returns, and an exception from the first skips the second.
    suspend fun warmupHomeFeeds(
        regionCode: String? = null,
    ) {
        getOpenCmsContents(regionCode = regionCode, page = 1, pageSize = 20)
        getOpenTravelRoutes(regionCode = regionCode, page = 1, pageSize = 20)
    }

    suspend fun warmupPrimaryHomeFeed(
        regionCode: String? = null,
    ) {
        // Default arguments are page 1 and size 20, the same key warmupHomeFeeds builds, so either
        // warmup fills the entry a default home request reads.
        getOpenCmsContents(regionCode = regionCode)
    }

    suspend fun warmupSecondaryHomeFeed(
        regionCode: String? = null,
    ) {
        getOpenTravelRoutes(regionCode = regionCode)
    }

    suspend fun getOpenCmsContentDetail(
        id: String,
        forceRefresh: Boolean = false,
    ): OpenCmsContentDetail = openCmsContentDetailCache.load(
        key = id,
        ttlMillis = DetailCacheTtlMillis,
        forceRefresh = forceRefresh,
    ) {
        api.getOpenCmsContentDetail(id).requireData()
    }

    fun peekOpenCmsContentDetail(
        id: String,
    ): OpenCmsContentDetail? = openCmsContentDetailCache.peek(id)?.value

    fun isOpenCmsContentDetailFresh(
        id: String,
    ): Boolean = openCmsContentDetailCache.hasFresh(
        key = id,
        ttlMillis = DetailCacheTtlMillis,
    )

    // Comment pages use the shorter feed TTL, not the detail TTL used for the content itself.
    suspend fun getOpenCmsContentComments(
        id: String,
        page: Int = 1,
        pageSize: Int = 20,
        forceRefresh: Boolean = false,
    ): PagedResult<OpenCmsCommentListItem> = openCmsCommentCache.load(
        key = OpenCmsCommentsQueryKey(
            id = id,
            page = page,
            pageSize = pageSize,
        ),
        ttlMillis = FeedCacheTtlMillis,
        forceRefresh = forceRefresh,
    ) {
        api.getOpenCmsContentComments(
            id = id,
            page = page,
            pageSize = pageSize,
        ).requireData()
    }

    fun peekOpenCmsContentComments(
        id: String,
        page: Int = 1,
        pageSize: Int = 20,
    ): PagedResult<OpenCmsCommentListItem>? = openCmsCommentCache.peek(
        OpenCmsCommentsQueryKey(
            id = id,
            page = page,
            pageSize = pageSize,
        ),
    )?.value

    fun isOpenCmsContentCommentsFresh(
        id: String,
        page: Int = 1,
        pageSize: Int = 20,
    ): Boolean = openCmsCommentCache.hasFresh(
        key = OpenCmsCommentsQueryKey(
            id = id,
            page = page,
            pageSize = pageSize,
        ),
        ttlMillis = FeedCacheTtlMillis,
    )

    suspend fun getOpenTravelRouteDetail(
        slug: String,
        forceRefresh: Boolean = false,
    ): OpenTravelRouteDetail = openTravelRouteDetailCache.load(
        key = slug,
        ttlMillis = DetailCacheTtlMillis,
        forceRefresh = forceRefresh,
    ) {
        api.getOpenTravelRouteDetail(slug).requireData()
    }

    fun peekOpenTravelRouteDetail(
        slug: String,
    ): OpenTravelRouteDetail? = openTravelRouteDetailCache.peek(slug)?.value

    fun isOpenTravelRouteDetailFresh(
        slug: String,
    ): Boolean = openTravelRouteDetailCache.hasFresh(
        key = slug,
        ttlMillis = DetailCacheTtlMillis,
    )

    // Always empties every cached route list page, whatever the slug. The content caches are left
    // untouched.
    fun invalidateOpenTravelRouteCaches(
        slug: String? = null,
    ) {
        openTravelRoutesCache.clear()
        // Null, empty and whitespace-only slugs such as "  " all clear every route detail; any
        // other slug removes only that one detail entry.
        if (slug.isNullOrBlank()) {
            openTravelRouteDetailCache.clear()
        } else {
            openTravelRouteDetailCache.invalidate(slug)
        }
    }

    private companion object {
        /**
         * 90_000 ms is 90 seconds for list and comment pages; the detail TTL of 180_000 ms is 3
         * minutes.
         */
        const val FeedCacheTtlMillis: Long = 90_000L
        const val DetailCacheTtlMillis: Long = 180_000L
    }
}
