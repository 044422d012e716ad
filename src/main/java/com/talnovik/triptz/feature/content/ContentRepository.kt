/*
 * Wraps the content API for public topics, categories and the signed-in user's own and favorite
 * content, caching only the user-specific reads in memory. Those reads go through
 * MemoryCacheStore.load with a per-kind TTL and a forceRefresh flag, and matching peek methods
 * read a stored entry without any network call. Each write calls the API first and clears the
 * affected caches only after requireSuccess or requireData returns. clearAuthenticatedState
 * empties all four caches at once.
 */
package com.talnovik.triptz.feature.content

import com.talnovik.triptz.core.cache.AuthenticatedStateCache
import com.talnovik.triptz.core.cache.MemoryCacheStore
import com.talnovik.triptz.core.network.MultipartUploadParts
import com.talnovik.triptz.core.network.PagedResult
import com.talnovik.triptz.core.network.requireSuccess
import com.talnovik.triptz.feature.home.OpenCmsContentDetail
import com.talnovik.triptz.feature.home.OpenCmsContentListItem

/**
 * The injected clock is handed to every cache, so entry ages are measured by it rather than by
 * wall time whenever a caller supplies one.
 */
class ContentRepository(
    private val api: ContentApi,
    clock: () -> Long = { System.currentTimeMillis() },
) : AuthenticatedStateCache {
    private val myCmsContentsCache = MemoryCacheStore<MyCmsContentsQueryKey, PagedResult<OpenCmsContentListItem>>(clock)
    // Same key type as the own-contents cache, but a separate store, so identical keyword, page
    // and pageSize values for own and favorite lists never share an entry.
    private val myFavoriteCmsContentsCache = MemoryCacheStore<MyCmsContentsQueryKey, PagedResult<OpenCmsContentListItem>>(clock)
    private val myCmsContentDetailCache = MemoryCacheStore<String, OpenCmsContentDetail>(clock)
    private val myCmsContentEditorCache = MemoryCacheStore<String, MyCmsContentEditorDto>(clock)

    // Not cached; isHot defaults to true rather than null, so a call with no arguments asks for
    // hot topics.
    suspend fun getOpenCmsTopics(
        keyword: String? = null,
        isHot: Boolean? = true,
        page: Int = 1,
        pageSize: Int = 20,
    ): PagedResult<OpenCmsTopicListItem> {
        return api.getOpenCmsTopics(
            keyword = keyword,
            isHot = isHot,
            page = page,
            pageSize = pageSize,
        ).requireData()
    }

    suspend fun getOpenCmsCategoryTree(): List<OpenCmsCategoryNode> {
        return api.getOpenCmsCategoryTree().requireData()
    }

    suspend fun getMyCmsContents(
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        forceRefresh: Boolean = false,
    ): PagedResult<OpenCmsContentListItem> {
        // The key combines all three query values, so page 1 and page 2 are separate entries;
        // within the 90 s TTL a stored page is served from the cache unless forceRefresh is set.
        return myCmsContentsCache.load(
            key = MyCmsContentsQueryKey(keyword = keyword, page = page, pageSize = pageSize),
            ttlMillis = ContentListCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.getMyCmsContents(
                keyword = keyword,
                page = page,
                pageSize = pageSize,
            ).requireData()
        }
    }

    fun peekMyCmsContents(
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): PagedResult<OpenCmsContentListItem>? {
        // Returns null when nothing is stored under this exact key, so the arguments must match
        // those given to getMyCmsContents to reach the same entry.
        return myCmsContentsCache.peek(MyCmsContentsQueryKey(keyword = keyword, page = page, pageSize = pageSize))?.value
    }

    suspend fun getMyFavoriteCmsContents(
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        forceRefresh: Boolean = false,
    ): PagedResult<OpenCmsContentListItem> {
        return myFavoriteCmsContentsCache.load(
            key = MyCmsContentsQueryKey(keyword = keyword, page = page, pageSize = pageSize),
            ttlMillis = ContentListCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.getMyFavoriteCmsContents(
                keyword = keyword,
                page = page,
                pageSize = pageSize,
            ).requireData()
        }
    }

    fun peekMyFavoriteCmsContents(
        keyword: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): PagedResult<OpenCmsContentListItem>? {
        return myFavoriteCmsContentsCache.peek(MyCmsContentsQueryKey(keyword = keyword, page = page, pageSize = pageSize))?.value
    }

    suspend fun getMyCmsContentDetail(
        id: String,
        forceRefresh: Boolean = false,
    ): OpenCmsContentDetail {
        return myCmsContentDetailCache.load(
            key = id,
            ttlMillis = ContentDetailCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.getMyCmsContentDetail(id).requireData()
        }
    }

    fun peekMyCmsContentDetail(id: String): OpenCmsContentDetail? {
        return myCmsContentDetailCache.peek(id)?.value
    }

    suspend fun getMyCmsContentEditor(
        id: String,
        forceRefresh: Boolean = false,
    ): MyCmsContentEditorDto {
        return myCmsContentEditorCache.load(
            key = id,
            ttlMillis = ContentEditorCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.getMyCmsContentEditor(id).requireData()
        }
    }

    // If the API call fails, no cache is touched. On success, the detail and editor entries for
    // this id are dropped, and every list page is cleared, because list entries are keyed by query
    // rather than by content id.
    suspend fun updateMyCmsContent(id: String, request: CreateMyCmsContentRequest) {
        api.updateMyCmsContent(id, request).requireSuccess()
        myCmsContentDetailCache.invalidate(id)
        myCmsContentEditorCache.invalidate(id)
        invalidateMyContentCaches()
    }

    suspend fun createMyCmsContent(request: CreateMyCmsContentRequest): String {
        // Only the own-contents lists are cleared afterwards; favorites, detail and editor caches
        // are left unchanged.
        val result = api.createMyCmsContent(request).requireData()
        myCmsContentsCache.clear()
        return result
    }

    // No cache is invalidated here, so a cached detail for this id stays as stored until its TTL
    // lapses or forceRefresh is used.
    suspend fun createMyCmsContentComment(id: String, content: String): CreateCmsContentCommentResult {
        return api.createMyCmsContentComment(
            id = id,
            request = CreateCmsContentCommentRequest(content = content),
        ).requireData()
    }

    suspend fun uploadMyCmsContentImage(
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        remark: String,
    ): CmsContentAssetUploadResult {
        // The bytes go as a multipart file part under the given name and MIME type, and the remark
        // goes as a separate text part.
        return api.uploadMyCmsContentImage(
            file = MultipartUploadParts.filePart(
                fileName = fileName,
                mimeType = mimeType,
                bytes = bytes,
            ),
            remark = MultipartUploadParts.textPart(remark),
        ).requireData()
    }

    // Favorite changes clear both list caches but leave the detail cache for this id untouched.
    suspend fun setMyFavoriteCmsContent(id: String) {
        api.setMyFavoriteCmsContent(id).requireSuccess()
        invalidateMyContentCaches()
    }

    suspend fun deleteMyFavoriteCmsContent(id: String) {
        api.deleteMyFavoriteCmsContent(id).requireSuccess()
        invalidateMyContentCaches()
    }

    // Like changes invalidate no cache at all.
    suspend fun setMyLikeCmsContent(id: String) {
        api.setMyLikeCmsContent(id).requireSuccess()
    }

    suspend fun deleteMyLikeCmsContent(id: String) {
        api.deleteMyLikeCmsContent(id).requireSuccess()
    }

    override fun clearAuthenticatedState() {
        invalidateMyContentCaches()
        myCmsContentDetailCache.clear()
        myCmsContentEditorCache.clear()
    }

    private fun invalidateMyContentCaches() {
        myCmsContentsCache.clear()
        myFavoriteCmsContentsCache.clear()
    }

    private companion object {
        /**
         * The list TTL is 90 s; the detail and editor TTLs are 3 min each.
         */
        private const val ContentListCacheTtlMillis = 90_000L
        private const val ContentDetailCacheTtlMillis = 180_000L
        private const val ContentEditorCacheTtlMillis = 180_000L
    }
}
