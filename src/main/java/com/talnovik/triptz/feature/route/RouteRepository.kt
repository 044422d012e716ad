/*
 * Wraps RouteApi calls for the signed-in user's routes and keeps four in-memory caches: my routes,
 * favourite routes, editors and details. Reads go through each cache's load with a TTL and a
 * forceRefresh flag, and the API call is the loader. Writes call the API first. Once
 * requireSuccess or requireData returns, they drop the affected caches. Saving an editor also
 * re-reads it, validates the result against the request, and only then stores it.
 * clearAuthenticatedState empties everything when the signed-in state must be discarded.
 */
package com.talnovik.triptz.feature.route

import com.talnovik.triptz.core.cache.AuthenticatedStateCache
import com.talnovik.triptz.core.cache.MemoryCacheStore
import com.talnovik.triptz.core.network.MultipartUploadParts
import com.talnovik.triptz.core.network.PagedResult
import com.talnovik.triptz.core.network.requireSuccess
import com.talnovik.triptz.feature.home.OpenTravelRouteDetail

/**
 * The clock is passed to every cache store, so tests can control TTL expiry through one function.
 */
class RouteRepository(
    private val api: RouteApi,
    clock: () -> Long = { System.currentTimeMillis() },
) : AuthenticatedStateCache {
    // Both list caches are keyed by page and page size, so page 1 of size 20 and page 1 of size 10
    // are separate entries.
    private val myTravelRoutesCache = MemoryCacheStore<MyTravelRoutesQueryKey, PagedResult<MyTravelRouteListItem>>(clock = clock)
    private val myFavoriteTravelRoutesCache = MemoryCacheStore<MyTravelRoutesQueryKey, PagedResult<MyTravelRouteListItem>>(clock = clock)
    private val myTravelRouteEditorCache = MemoryCacheStore<String, TravelRouteEditor>(clock = clock)
    private val myTravelRouteDetailCache = MemoryCacheStore<String, OpenTravelRouteDetail>(clock = clock)

    suspend fun getMyTravelRoutes(page: Int = 1, pageSize: Int = 20, forceRefresh: Boolean = false): PagedResult<MyTravelRouteListItem> {
        return myTravelRoutesCache.load(MyTravelRoutesQueryKey(page, pageSize), RouteListCacheTtlMillis, forceRefresh) {
            api.getMyTravelRoutes(page, pageSize).requireData()
        }
    }

    // Returns only what is already cached under that page key and never calls the API.
    fun peekMyTravelRoutes(page: Int = 1, pageSize: Int = 20): PagedResult<MyTravelRouteListItem>? {
        return myTravelRoutesCache.peek(MyTravelRoutesQueryKey(page, pageSize))?.value
    }

    suspend fun getMyFavoriteTravelRoutes(page: Int = 1, pageSize: Int = 20, forceRefresh: Boolean = false): PagedResult<MyTravelRouteListItem> {
        return myFavoriteTravelRoutesCache.load(MyTravelRoutesQueryKey(page, pageSize), RouteListCacheTtlMillis, forceRefresh) {
            api.getMyFavoriteTravelRoutes(page, pageSize).requireData()
        }
    }

    fun peekMyFavoriteTravelRoutes(page: Int = 1, pageSize: Int = 20): PagedResult<MyTravelRouteListItem>? {
        return myFavoriteTravelRoutesCache.peek(MyTravelRoutesQueryKey(page, pageSize))?.value
    }

    // Adding or removing a favourite clears both list caches, not just the favourites list. Editor
    // and detail caches stay as they are.
    suspend fun setMyFavoriteTravelRoute(id: String) {
        api.setMyFavoriteTravelRoute(id).requireSuccess()
        invalidateMyRouteListCaches()
    }

    suspend fun deleteMyFavoriteTravelRoute(id: String) {
        api.deleteMyFavoriteTravelRoute(id).requireSuccess()
        invalidateMyRouteListCaches()
    }

    // Like and unlike leave every cache alone, so cached lists and details may still show the old
    // like state until they are reloaded.
    suspend fun setMyLikeTravelRoute(id: String) = api.setMyLikeTravelRoute(id).requireSuccess()

    suspend fun deleteMyLikeTravelRoute(id: String) = api.deleteMyLikeTravelRoute(id).requireSuccess()

    // The string that requireData returns is passed through unchanged. The list caches are cleared
    // because a new draft changes the user's route list.
    suspend fun createMyTravelRouteDraft(): String = api.createMyTravelRouteDraft().requireData().also {
        invalidateMyRouteListCaches()
    }

    suspend fun getMyTravelRouteEditor(id: String, forceRefresh: Boolean = false): TravelRouteEditor {
        return myTravelRouteEditorCache.load(id, RouteEditorCacheTtlMillis, forceRefresh) {
            api.getMyTravelRouteEditor(id).requireData()
        }
    }

    fun peekMyTravelRouteEditor(id: String): TravelRouteEditor? = myTravelRouteEditorCache.peek(id)?.value

    suspend fun getMyTravelRouteDetail(id: String, forceRefresh: Boolean = false): OpenTravelRouteDetail {
        return myTravelRouteDetailCache.load(id, RouteDetailCacheTtlMillis, forceRefresh) {
            api.getMyTravelRouteDetail(id).requireData()
        }
    }

    // The caches are dropped before the read-back, so if the re-read or the validation throws, no
    // stale editor or detail is left behind. The fresh editor is cached only after
    // validateEditorReadback passes, so a mismatching read-back is never stored. This call goes
    // straight to the API, skipping the editor cache's loader.
    suspend fun saveMyTravelRouteEditor(id: String, request: SaveTravelRouteEditorRequest): TravelRouteEditor {
        api.saveMyTravelRouteEditor(id, request).requireSuccess()
        myTravelRouteEditorCache.invalidate(id)
        myTravelRouteDetailCache.invalidate(id)
        invalidateMyRouteListCaches()
        return api.getMyTravelRouteEditor(id).requireData().also { savedEditor ->
            validateEditorReadback(request, savedEditor)
            myTravelRouteEditorCache.put(id, savedEditor)
        }
    }

    // Publish, unpublish, delete and cover upload all drop this route's editor and detail entries
    // and every list page, since each can change how the route appears everywhere.
    suspend fun publishMyTravelRoute(id: String, visibility: Int) {
        api.publishMyTravelRoute(id, PublishMyTravelRouteRequest(visibility)).requireSuccess()
        myTravelRouteEditorCache.invalidate(id)
        myTravelRouteDetailCache.invalidate(id)
        invalidateMyRouteListCaches()
    }

    suspend fun unpublishMyTravelRoute(id: String) {
        api.unpublishMyTravelRoute(id).requireSuccess()
        myTravelRouteEditorCache.invalidate(id)
        myTravelRouteDetailCache.invalidate(id)
        invalidateMyRouteListCaches()
    }

    suspend fun deleteMyTravelRoute(id: String) {
        api.deleteMyTravelRoute(id).requireSuccess()
        myTravelRouteEditorCache.invalidate(id)
        myTravelRouteDetailCache.invalidate(id)
        invalidateMyRouteListCaches()
    }

    // The kind string travels as a text part and the bytes as a file part. The result of
    // requireData is returned after the caches are cleared.
    suspend fun uploadMyTravelRouteCoverFile(
        id: String,
        kind: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ) = api.uploadMyTravelRouteCoverFile(
        id = id,
        kind = MultipartUploadParts.textPart(kind),
        file = MultipartUploadParts.filePart(fileName, mimeType, bytes),
    ).requireData().also {
        myTravelRouteEditorCache.invalidate(id)
        myTravelRouteDetailCache.invalidate(id)
        invalidateMyRouteListCaches()
    }

    // Unlike invalidateMyRouteListCaches, this also empties the editor and detail caches for every
    // route id.
    override fun clearAuthenticatedState() {
        myTravelRoutesCache.clear()
        myFavoriteTravelRoutesCache.clear()
        myTravelRouteEditorCache.clear()
        myTravelRouteDetailCache.clear()
    }

    // Every page is cleared rather than one key, because one change can shift items across pages
    // of any size.
    private fun invalidateMyRouteListCaches() {
        myTravelRoutesCache.clear()
        myFavoriteTravelRoutesCache.clear()
    }

    private companion object {
        /**
         * Lists expire after 90 seconds. Detail and editor entries expire after 180 seconds.
         */
        const val RouteListCacheTtlMillis: Long = 90_000L
        const val RouteDetailCacheTtlMillis: Long = 180_000L
        const val RouteEditorCacheTtlMillis: Long = 180_000L
    }
}
