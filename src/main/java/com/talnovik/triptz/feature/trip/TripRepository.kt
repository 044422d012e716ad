/*
 * Wraps TripApi in in-memory caches, one per kind of trip data, so screens can read, peek at and
 * refresh trip lists, share previews and per-trip pages. Reads call a MemoryCacheStore's load with
 * a key, a TTL and a forceRefresh flag, and pass the API call as a block. The peek and is...Fresh
 * methods read the same store and make no network call. Writes call the API first and, only once
 * requireData or requireSuccess has returned, invalidate the caches the change can affect. All
 * stores share one injected clock, and clearAuthenticatedState wipes every store except the
 * share-code one.
 */
package com.talnovik.triptz.feature.trip

import com.talnovik.triptz.core.cache.AuthenticatedStateCache
import com.talnovik.triptz.core.cache.MemoryCacheStore
import com.talnovik.triptz.core.network.MultipartUploadParts
import com.talnovik.triptz.core.network.PagedResult
import com.talnovik.triptz.core.network.requireSuccess

/**
 * The clock is handed to every store, so a caller can substitute a fixed or controllable time
 * source. The default reads System.currentTimeMillis, which makes the TTLs wall-clock
 * milliseconds. Implementing AuthenticatedStateCache lets the repository be reset through
 * clearAuthenticatedState.
 */
class TripRepository(
    private val api: TripApi,
    clock: () -> Long = { System.currentTimeMillis() },
) : AuthenticatedStateCache {
    // Keyed by the full list query, so each mix of keyword, status, page, pageSize and
    // includeArchived is its own entry. Changing any one of them addresses a different entry.
    private val myTripsCache = MemoryCacheStore<MyTripsQueryKey, PagedResult<MyTravelTripListItem>>(clock)
    // Keyed by share code rather than trip id, so invalidateTripScopedCaches never touches it.
    // Only joinMyTrip drops an entry here, and clearAuthenticatedState leaves this store as it is.
    private val openTripShareCache = MemoryCacheStore<String, OpenTravelTripShare>(clock)
    // From here to tripDaysCache, every store except the three search stores is keyed by trip id.
    // invalidateTripScopedCaches drops that id's entry from each of them.
    private val tripWorkbenchCache = MemoryCacheStore<String, TravelTripWorkbench>(clock)
    private val tripCommentsCache = MemoryCacheStore<String, List<TravelTripCommentItem>>(clock)
    private val tripMembersCache = MemoryCacheStore<String, List<TravelTripMemberItem>>(clock)
    private val tripJoinRequestsCache = MemoryCacheStore<String, List<TravelTripJoinRequestItem>>(clock)
    private val tripSuppliesCache = MemoryCacheStore<String, List<TravelTripSupplyListItem>>(clock)
    private val tripSupplyTemplatesCache = MemoryCacheStore<String, List<TravelTripSupplyTemplate>>(clock)
    private val tripBudgetLinesCache = MemoryCacheStore<String, List<TravelTripBudgetLineItem>>(clock)
    private val tripExpenseBillsCache = MemoryCacheStore<String, List<TravelTripExpenseBillListItem>>(clock)
    private val tripReceiptFilesCache = MemoryCacheStore<String, List<TravelTripReceiptLibraryItem>>(clock)
    private val tripSettlementPreviewCache = MemoryCacheStore<String, TravelTripSettlementPreview>(clock)
    private val tripSettlementsCache = MemoryCacheStore<String, List<TravelTripSettlementItem>>(clock)
    private val tripCmsReferencesCache = MemoryCacheStore<String, List<TravelTripCmsReferenceItem>>(clock)
    // Search results are keyed by trip id plus query terms, so one trip can own several entries.
    // invalidateTripScopedCaches removes them by matching tripId, not by exact key.
    private val tripCmsSearchCache = MemoryCacheStore<TripCmsSearchQueryKey, PagedResult<TravelTripCmsReferenceSearchItem>>(clock)
    private val tripRouteReferencesCache = MemoryCacheStore<String, List<TravelTripRouteReferenceItem>>(clock)
    private val tripRouteSearchCache = MemoryCacheStore<TripRouteSearchQueryKey, PagedResult<TravelTripRouteReferenceSearchItem>>(clock)
    private val tripGuideBookingReferencesCache = MemoryCacheStore<String, List<TravelTripGuideBookingReferenceItem>>(clock)
    private val tripGuideSearchCache = MemoryCacheStore<TripGuideSearchQueryKey, PagedResult<TravelTripGuideBookingReferenceSearchItem>>(clock)
    private val tripDaysCache = MemoryCacheStore<String, List<TravelTripDayItem>>(clock)

    // Passes the query key, the 90-second list TTL and forceRefresh to myTripsCache, together with
    // a block that calls the API. Whether the network is hit is therefore decided inside
    // MemoryCacheStore.load.
    suspend fun getMyTrips(
        keyword: String? = null,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 20,
        includeArchived: Boolean = false,
        forceRefresh: Boolean = false,
    ): PagedResult<MyTravelTripListItem> =
        myTripsCache.load(
            key = MyTripsQueryKey(
                keyword = keyword,
                status = status,
                page = page,
                pageSize = pageSize,
                includeArchived = includeArchived,
            ),
            ttlMillis = TripListCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            // The block repeats the key's parameters one by one. A new filter must be added both
            // to MyTripsQueryKey and here, or queries that differ only in that filter would share
            // one cache entry.
            api.getMyTrips(
                keyword = keyword,
                status = status,
                page = page,
                pageSize = pageSize,
                includeArchived = includeArchived,
            ).requireData()
        }

    // Builds the key from the same five parameters, with the same defaults, as getMyTrips, so
    // matching arguments address the entry getMyTrips filled. No TTL is passed, so a non-null
    // result says nothing about freshness; null means the store returned no entry.
    fun peekMyTrips(
        keyword: String? = null,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 20,
        includeArchived: Boolean = false,
    ): PagedResult<MyTravelTripListItem>? {
        return myTripsCache.peek(
            MyTripsQueryKey(
                keyword = keyword,
                status = status,
                page = page,
                pageSize = pageSize,
                includeArchived = includeArchived,
            ),
        )?.value
    }

    // Uses the same TTL as getMyTrips, 90_000 ms. A screen can show peekMyTrips at once and call
    // getMyTrips only when this returns false.
    fun isMyTripsFresh(
        keyword: String? = null,
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 20,
        includeArchived: Boolean = false,
    ): Boolean =
        myTripsCache.hasFresh(
            key = MyTripsQueryKey(
                keyword = keyword,
                status = status,
                page = page,
                pageSize = pageSize,
                includeArchived = includeArchived,
            ),
            ttlMillis = TripListCacheTtlMillis,
        )

    // Fills the cache for keyword null, status 1, page 1, pageSize 20 and includeArchived false,
    // then discards the result. A later peekMyTrips(status = 1) with the other arguments at their
    // defaults builds the same key and can read it. Any exception from getMyTrips reaches the
    // caller.
    suspend fun warmupLandingData() {
        getMyTrips(status = 1, pageSize = 20, includeArchived = false)
    }

    // Returns the response data to the caller and clears only the list cache; no trip-scoped store
    // is touched. If requireData throws, the also block does not run and every cache keeps its
    // contents.
    suspend fun createMyTrip(request: CreateTravelTripRequest): String =
        api.createMyTrip(request).requireData().also {
            invalidateTripListCaches()
        }

    // Both steps run only after requireSuccess returns. invalidateTripScopedCaches already ends by
    // clearing myTripsCache, so the following invalidateTripListCaches clears it a second time.
    suspend fun updateMyTrip(id: String, request: UpdateTravelTripRequest) {
        api.updateMyTrip(id, request).requireSuccess()
        invalidateTripScopedCaches(id)
        invalidateTripListCaches()
    }

    // Only the scoped invalidation is called here, but it clears myTripsCache as its last step, so
    // list pages filtered by status are reloaded too.
    suspend fun updateMyTripStatus(id: String, status: Int) {
        api.updateMyTripStatus(id, UpdateTravelTripStatusRequest(status)).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    // The bytes are wrapped in a multipart file part with the given file name and MIME type. On
    // success, all of this trip's pages and every list query are dropped.
    suspend fun uploadMyTripCoverFile(id: String, fileName: String, mimeType: String, bytes: ByteArray): TravelTripCoverUploadResult =
        api.uploadMyTripCoverFile(
            id = id,
            file = MultipartUploadParts.filePart(fileName, mimeType, bytes),
        ).requireData().also {
            invalidateTripScopedCaches(id)
            invalidateTripListCaches()
        }

    // myTripsCache is cleared wholesale, so list entries built with includeArchived true and with
    // false are both dropped, along with every cached page of this trip.
    suspend fun archiveMyTrip(id: String) {
        api.archiveMyTrip(id).requireSuccess()
        invalidateTripScopedCaches(id)
        invalidateTripListCaches()
    }

    // Only the share code is known here, so the share-preview entry is invalidated by that code.
    // The list cache is cleared as well, but no trip-scoped store is touched.
    suspend fun joinMyTrip(shareCode: String): TravelTripJoinResult =
        api.joinMyTrip(shareCode).requireData().also {
            invalidateTripListCaches()
            openTripShareCache.invalidate(shareCode)
        }

    // Share previews use the longest TTL, 180_000 ms (three minutes), against 90 seconds for trip
    // pages.
    suspend fun getOpenTripShare(shareCode: String, forceRefresh: Boolean = false): OpenTravelTripShare =
        openTripShareCache.load(shareCode, OpenTripShareCacheTtlMillis, forceRefresh) {
            api.getOpenTripShare(shareCode).requireData()
        }

    // Takes the raw share code, the same key that getOpenTripShare and joinMyTrip use.
    fun peekOpenTripShare(shareCode: String): OpenTravelTripShare? = openTripShareCache.peek(shareCode)?.value

    fun isOpenTripShareFresh(shareCode: String): Boolean = openTripShareCache.hasFresh(shareCode, OpenTripShareCacheTtlMillis)

    // Each per-trip reader from here on follows one pattern: key by trip id, use the 90-second
    // page TTL, pass forceRefresh through and put the API call in the block.
    suspend fun getMyTripWorkbench(id: String, forceRefresh: Boolean = false): TravelTripWorkbench =
        tripWorkbenchCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripWorkbench(id).requireData()
        }

    fun peekMyTripWorkbench(id: String): TravelTripWorkbench? = tripWorkbenchCache.peek(id)?.value

    fun isMyTripWorkbenchFresh(id: String): Boolean = tripWorkbenchCache.hasFresh(id, TripPageCacheTtlMillis)

    suspend fun getMyTripComments(id: String, forceRefresh: Boolean = false): List<TravelTripCommentItem> =
        tripCommentsCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripComments(id).requireData()
        }

    fun peekMyTripComments(id: String): List<TravelTripCommentItem>? = tripCommentsCache.peek(id)?.value

    fun isMyTripCommentsFresh(id: String): Boolean = tripCommentsCache.hasFresh(id, TripPageCacheTtlMillis)

    // A new comment drops only this trip's comments list and workbench; the other pages and
    // myTripsCache keep their entries.
    suspend fun createMyTripComment(id: String, content: String) {
        api.createMyTripComment(id, CreateTravelTripCommentRequest(content = content)).requireSuccess()
        tripCommentsCache.invalidate(id)
        tripWorkbenchCache.invalidate(id)
    }

    // Members and join requests live in separate stores under the same trip id.
    // processMyTripJoinRequest drops both.
    suspend fun getMyTripMembers(id: String, forceRefresh: Boolean = false): List<TravelTripMemberItem> =
        tripMembersCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripMembers(id).requireData()
        }

    fun peekMyTripMembers(id: String): List<TravelTripMemberItem>? = tripMembersCache.peek(id)?.value

    fun isMyTripMembersFresh(id: String): Boolean = tripMembersCache.hasFresh(id, TripPageCacheTtlMillis)

    suspend fun getMyTripJoinRequests(id: String, forceRefresh: Boolean = false): List<TravelTripJoinRequestItem> =
        tripJoinRequestsCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripJoinRequests(id).requireData()
        }

    fun peekMyTripJoinRequests(id: String): List<TravelTripJoinRequestItem>? = tripJoinRequestsCache.peek(id)?.value

    fun isMyTripJoinRequestsFresh(id: String): Boolean = tripJoinRequestsCache.hasFresh(id, TripPageCacheTtlMillis)

    // Drops exactly three entries for this trip: members, join requests and workbench. The list
    // cache and the other trip pages are left alone, and nothing is dropped if requireSuccess
    // throws.
    suspend fun processMyTripJoinRequest(id: String, requestId: String, approve: Boolean, approvalRemark: String? = null) {
        api.processMyTripJoinRequest(
            id,
            requestId,
            ProcessTravelTripJoinRequestRequest(approve = approve, approvalRemark = approvalRemark),
        ).requireSuccess()
        tripMembersCache.invalidate(id)
        tripJoinRequestsCache.invalidate(id)
        tripWorkbenchCache.invalidate(id)
    }

    suspend fun getMyTripSupplies(id: String, forceRefresh: Boolean = false): List<TravelTripSupplyListItem> =
        tripSuppliesCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripSupplies(id).requireData()
        }

    fun peekMyTripSupplies(id: String): List<TravelTripSupplyListItem>? = tripSuppliesCache.peek(id)?.value

    fun isMyTripSuppliesFresh(id: String): Boolean = tripSuppliesCache.hasFresh(id, TripPageCacheTtlMillis)

    // Every supply, template, budget, bill, receipt, settlement, reference and day write below
    // ends in invalidateTripScopedCaches. One write therefore clears every page, every search
    // result and the list cache for this trip, not just the store it changed.
    suspend fun createMyTripSupply(id: String, request: CreateTravelTripSupplyItemRequest): String =
        api.createMyTripSupply(id, request).requireData().also {
            invalidateTripScopedCaches(id)
        }

    suspend fun updateMyTripSupply(id: String, supplyItemId: String, request: UpdateTravelTripSupplyItemRequest) {
        api.updateMyTripSupply(id, supplyItemId, request).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun deleteMyTripSupply(id: String, supplyItemId: String) {
        api.deleteMyTripSupply(id, supplyItemId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun confirmMyTripSupply(id: String, supplyItemId: String, confirmed: Boolean) {
        api.confirmMyTripSupply(id, supplyItemId, ConfirmTravelTripSupplyItemRequest(confirmed = confirmed)).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun getMyTripSupplyTemplates(id: String, forceRefresh: Boolean = false): List<TravelTripSupplyTemplate> =
        tripSupplyTemplatesCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripSupplyTemplates(id).requireData()
        }

    fun peekMyTripSupplyTemplates(id: String): List<TravelTripSupplyTemplate>? = tripSupplyTemplatesCache.peek(id)?.value

    fun isMyTripSupplyTemplatesFresh(id: String): Boolean = tripSupplyTemplatesCache.hasFresh(id, TripPageCacheTtlMillis)

    suspend fun saveMyTripSupplyTemplate(id: String, name: String): String =
        api.saveMyTripSupplyTemplate(id, SaveTravelTripSupplyTemplateRequest(name = name)).requireData().also {
            invalidateTripScopedCaches(id)
        }

    // Applying a template goes through the scoped invalidation, which drops both tripSuppliesCache
    // and tripSupplyTemplatesCache for the trip.
    suspend fun applyMyTripSupplyTemplate(id: String, templateId: String) {
        api.applyMyTripSupplyTemplate(id, ApplyTravelTripSupplyTemplateRequest(templateId = templateId)).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun getMyTripBudgetLines(id: String, forceRefresh: Boolean = false): List<TravelTripBudgetLineItem> =
        tripBudgetLinesCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripBudgetLines(id).requireData()
        }

    fun peekMyTripBudgetLines(id: String): List<TravelTripBudgetLineItem>? = tripBudgetLinesCache.peek(id)?.value

    fun isMyTripBudgetLinesFresh(id: String): Boolean = tripBudgetLinesCache.hasFresh(id, TripPageCacheTtlMillis)

    suspend fun createMyTripBudgetLine(id: String, request: CreateTravelTripBudgetLineRequest): String =
        api.createMyTripBudgetLine(id, request).requireData().also {
            invalidateTripScopedCaches(id)
        }

    suspend fun updateMyTripBudgetLine(id: String, budgetLineId: String, request: UpdateTravelTripBudgetLineRequest) {
        api.updateMyTripBudgetLine(id, budgetLineId, request).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun deleteMyTripBudgetLine(id: String, budgetLineId: String) {
        api.deleteMyTripBudgetLine(id, budgetLineId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun getMyTripExpenseBills(id: String, forceRefresh: Boolean = false): List<TravelTripExpenseBillListItem> =
        tripExpenseBillsCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripExpenseBills(id).requireData()
        }

    fun peekMyTripExpenseBills(id: String): List<TravelTripExpenseBillListItem>? = tripExpenseBillsCache.peek(id)?.value

    fun isMyTripExpenseBillsFresh(id: String): Boolean = tripExpenseBillsCache.hasFresh(id, TripPageCacheTtlMillis)

    suspend fun createMyTripExpenseBill(id: String, request: CreateTravelTripExpenseBillRequest): String =
        api.createMyTripExpenseBill(id, request).requireData().also {
            invalidateTripScopedCaches(id)
        }

    suspend fun updateMyTripExpenseBill(id: String, billId: String, request: UpdateTravelTripExpenseBillRequest) {
        api.updateMyTripExpenseBill(id, billId, request).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun deleteMyTripExpenseBill(id: String, billId: String) {
        api.deleteMyTripExpenseBill(id, billId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun getMyTripReceiptFiles(id: String, forceRefresh: Boolean = false): List<TravelTripReceiptLibraryItem> =
        tripReceiptFilesCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripReceiptFiles(id).requireData()
        }

    fun peekMyTripReceiptFiles(id: String): List<TravelTripReceiptLibraryItem>? = tripReceiptFilesCache.peek(id)?.value

    fun isMyTripReceiptFilesFresh(id: String): Boolean = tripReceiptFilesCache.hasFresh(id, TripPageCacheTtlMillis)

    // The file and the remark are both sent as multipart parts; the remark is required here and is
    // wrapped with MultipartUploadParts.textPart.
    suspend fun uploadMyTripReceiptFile(
        id: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
        remark: String,
    ): String =
        api.uploadMyTripReceiptFile(
            id = id,
            file = MultipartUploadParts.filePart(fileName, mimeType, bytes),
            remark = MultipartUploadParts.textPart(remark),
        ).requireData().also {
            invalidateTripScopedCaches(id)
        }

    suspend fun deleteMyTripReceiptFile(id: String, fileId: String) {
        api.deleteMyTripReceiptFile(id, fileId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    // The preview and the settlements list are separate stores keyed by the same trip id.
    // Settlement writes clear both through the scoped invalidation.
    suspend fun getMyTripSettlementPreview(id: String, forceRefresh: Boolean = false): TravelTripSettlementPreview =
        tripSettlementPreviewCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripSettlementPreview(id).requireData()
        }

    fun peekMyTripSettlementPreview(id: String): TravelTripSettlementPreview? = tripSettlementPreviewCache.peek(id)?.value

    fun isMyTripSettlementPreviewFresh(id: String): Boolean = tripSettlementPreviewCache.hasFresh(id, TripPageCacheTtlMillis)

    suspend fun getMyTripSettlements(id: String, forceRefresh: Boolean = false): List<TravelTripSettlementItem> =
        tripSettlementsCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripSettlements(id).requireData()
        }

    fun peekMyTripSettlements(id: String): List<TravelTripSettlementItem>? = tripSettlementsCache.peek(id)?.value

    fun isMyTripSettlementsFresh(id: String): Boolean = tripSettlementsCache.hasFresh(id, TripPageCacheTtlMillis)

    suspend fun createMyTripSettlement(id: String, name: String): String =
        api.createMyTripSettlement(id, CreateTravelTripSettlementRequest(name = name)).requireData().also {
            invalidateTripScopedCaches(id)
        }

    // The settlement and line ids go only to the API call. Invalidation works at trip level, so
    // every cached page of the trip is dropped.
    suspend fun confirmMyTripSettlementLine(id: String, settlementId: String, lineId: String) {
        api.confirmMyTripSettlementLine(id, settlementId, lineId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun markMyTripSettlementLinePaid(id: String, settlementId: String, lineId: String) {
        api.markMyTripSettlementLinePaid(id, settlementId, lineId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun getMyTripCmsReferences(id: String, forceRefresh: Boolean = false): List<TravelTripCmsReferenceItem> =
        tripCmsReferencesCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripCmsReferences(id).requireData()
        }

    fun peekMyTripCmsReferences(id: String): List<TravelTripCmsReferenceItem>? = tripCmsReferencesCache.peek(id)?.value

    fun isMyTripCmsReferencesFresh(id: String): Boolean = tripCmsReferencesCache.hasFresh(id, TripPageCacheTtlMillis)

    // Results use the shortest TTL, 60_000 ms, under a key of trip id, keyword and sourceScope, so
    // each distinct keyword or scope gets its own entry. Unlike the per-trip readers, search has
    // no peek or freshness method.
    suspend fun searchMyTripCmsReferences(
        id: String,
        keyword: String? = null,
        sourceScope: String? = null,
        forceRefresh: Boolean = false,
    ): PagedResult<TravelTripCmsReferenceSearchItem> =
        tripCmsSearchCache.load(
            key = TripCmsSearchQueryKey(tripId = id, keyword = keyword, sourceScope = sourceScope),
            ttlMillis = TripSearchCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.searchMyTripCmsReferences(id, keyword = keyword, sourceScope = sourceScope).requireData()
        }

    // Goes straight to the API on every call; no store holds candidates and no write invalidates
    // them.
    suspend fun getMyTripCmsReferenceCandidate(id: String, cmsContentId: String): TravelTripCmsReferenceCandidate =
        api.getMyTripCmsReferenceCandidate(id, cmsContentId).requireData()

    suspend fun createMyTripCmsReference(id: String, request: CreateTravelTripCmsReferenceRequest): String =
        api.createMyTripCmsReference(id, request).requireData().also {
            invalidateTripScopedCaches(id)
        }

    suspend fun updateMyTripCmsReference(id: String, referenceId: String, request: UpdateTravelTripCmsReferenceRequest) {
        api.updateMyTripCmsReference(id, referenceId, request).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun deleteMyTripCmsReference(id: String, referenceId: String) {
        api.deleteMyTripCmsReference(id, referenceId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun getMyTripRouteReferences(id: String, forceRefresh: Boolean = false): List<TravelTripRouteReferenceItem> =
        tripRouteReferencesCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripRouteReferences(id).requireData()
        }

    fun peekMyTripRouteReferences(id: String): List<TravelTripRouteReferenceItem>? = tripRouteReferencesCache.peek(id)?.value

    fun isMyTripRouteReferencesFresh(id: String): Boolean = tripRouteReferencesCache.hasFresh(id, TripPageCacheTtlMillis)

    // Follows the same scheme as the CMS search, with its own store and TripRouteSearchQueryKey.
    // invalidateTripScopedCaches clears it by tripId.
    suspend fun searchMyTripRouteReferences(
        id: String,
        keyword: String? = null,
        sourceScope: String? = null,
        forceRefresh: Boolean = false,
    ): PagedResult<TravelTripRouteReferenceSearchItem> =
        tripRouteSearchCache.load(
            key = TripRouteSearchQueryKey(tripId = id, keyword = keyword, sourceScope = sourceScope),
            ttlMillis = TripSearchCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.searchMyTripRouteReferences(id, keyword = keyword, sourceScope = sourceScope).requireData()
        }

    // Not cached, like the CMS candidate lookup.
    suspend fun getMyTripRouteReferenceCandidate(id: String, travelRouteId: String): TravelTripRouteReferenceCandidate =
        api.getMyTripRouteReferenceCandidate(id, travelRouteId).requireData()

    suspend fun createMyTripRouteReference(id: String, request: CreateTravelTripRouteReferenceRequest): String =
        api.createMyTripRouteReference(id, request).requireData().also {
            invalidateTripScopedCaches(id)
        }

    suspend fun updateMyTripRouteReference(id: String, referenceId: String, request: UpdateTravelTripRouteReferenceRequest) {
        api.updateMyTripRouteReference(id, referenceId, request).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun deleteMyTripRouteReference(id: String, referenceId: String) {
        api.deleteMyTripRouteReference(id, referenceId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun getMyTripGuideBookingReferences(id: String, forceRefresh: Boolean = false): List<TravelTripGuideBookingReferenceItem> =
        tripGuideBookingReferencesCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripGuideBookingReferences(id).requireData()
        }

    fun peekMyTripGuideBookingReferences(id: String): List<TravelTripGuideBookingReferenceItem>? = tripGuideBookingReferencesCache.peek(id)?.value

    fun isMyTripGuideBookingReferencesFresh(id: String): Boolean = tripGuideBookingReferencesCache.hasFresh(id, TripPageCacheTtlMillis)

    // Takes no sourceScope, so its key holds only the trip id and the keyword.
    suspend fun searchMyTripGuideBookingReferences(
        id: String,
        keyword: String? = null,
        forceRefresh: Boolean = false,
    ): PagedResult<TravelTripGuideBookingReferenceSearchItem> =
        tripGuideSearchCache.load(
            key = TripGuideSearchQueryKey(tripId = id, keyword = keyword),
            ttlMillis = TripSearchCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            api.searchMyTripGuideBookingReferences(id, keyword = keyword).requireData()
        }

    suspend fun createMyTripGuideBookingReference(id: String, request: CreateTravelTripGuideBookingReferenceRequest): String =
        api.createMyTripGuideBookingReference(id, request).requireData().also {
            invalidateTripScopedCaches(id)
        }

    suspend fun updateMyTripGuideBookingReference(id: String, referenceId: String, request: UpdateTravelTripGuideBookingReferenceRequest) {
        api.updateMyTripGuideBookingReference(id, referenceId, request).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun deleteMyTripGuideBookingReference(id: String, referenceId: String) {
        api.deleteMyTripGuideBookingReference(id, referenceId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    // Days are cached as one full list per trip and entries have no store of their own, so every
    // day or entry write drops this list.
    suspend fun getMyTripDays(id: String, forceRefresh: Boolean = false): List<TravelTripDayItem> =
        tripDaysCache.load(id, TripPageCacheTtlMillis, forceRefresh) {
            api.getMyTripDays(id).requireData()
        }

    fun peekMyTripDays(id: String): List<TravelTripDayItem>? = tripDaysCache.peek(id)?.value

    fun isMyTripDaysFresh(id: String): Boolean = tripDaysCache.hasFresh(id, TripPageCacheTtlMillis)

    // Builds the request here from the separate arguments; remark defaults to null and sort is
    // passed as given.
    suspend fun createMyTripDay(id: String, title: String, travelDate: String, sort: Int, remark: String? = null): String =
        api.createMyTripDay(
            id,
            CreateTravelTripDayRequest(title = title, travelDate = travelDate, sort = sort, remark = remark),
        ).requireData().also {
            invalidateTripScopedCaches(id)
        }

    suspend fun updateMyTripDay(id: String, dayId: String, request: UpdateTravelTripDayRequest) {
        api.updateMyTripDay(id, dayId, request).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun deleteMyTripDay(id: String, dayId: String) {
        api.deleteMyTripDay(id, dayId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    // The day and entry ids go only to the API. The cache keeps days per trip, so the trip's whole
    // day list and all its other pages are dropped.
    suspend fun createMyTripDayEntry(id: String, dayId: String, request: CreateTravelTripDayEntryRequest): String =
        api.createMyTripDayEntry(id, dayId, request).requireData().also {
            invalidateTripScopedCaches(id)
        }

    suspend fun updateMyTripDayEntry(id: String, dayId: String, entryId: String, request: UpdateTravelTripDayEntryRequest) {
        api.updateMyTripDayEntry(id, dayId, entryId, request).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    suspend fun deleteMyTripDayEntry(id: String, dayId: String, entryId: String) {
        api.deleteMyTripDayEntry(id, dayId, entryId).requireSuccess()
        invalidateTripScopedCaches(id)
    }

    // Clears 19 of the 20 stores. openTripShareCache is not cleared here, so share previews keyed
    // by share code remain in their store after this call.
    override fun clearAuthenticatedState() {
        myTripsCache.clear()
        tripWorkbenchCache.clear()
        tripCommentsCache.clear()
        tripMembersCache.clear()
        tripJoinRequestsCache.clear()
        tripSuppliesCache.clear()
        tripSupplyTemplatesCache.clear()
        tripBudgetLinesCache.clear()
        tripExpenseBillsCache.clear()
        tripReceiptFilesCache.clear()
        tripSettlementPreviewCache.clear()
        tripSettlementsCache.clear()
        tripCmsReferencesCache.clear()
        tripCmsSearchCache.clear()
        tripRouteReferencesCache.clear()
        tripRouteSearchCache.clear()
        tripGuideBookingReferencesCache.clear()
        tripGuideSearchCache.clear()
        tripDaysCache.clear()
    }

    // Clears every list query at once rather than by key, so any change drops all pages, filters
    // and status combinations together.
    private fun invalidateTripListCaches() {
        myTripsCache.clear()
    }

    // Each store keyed by trip id drops only this id's entry. The three search stores are keyed by
    // query, so invalidateWhere matches keys by their tripId. The final step clears myTripsCache,
    // so every caller of this method also drops all list pages. openTripShareCache is never
    // touched here.
    private fun invalidateTripScopedCaches(id: String) {
        tripWorkbenchCache.invalidate(id)
        tripCommentsCache.invalidate(id)
        tripMembersCache.invalidate(id)
        tripJoinRequestsCache.invalidate(id)
        tripSuppliesCache.invalidate(id)
        tripSupplyTemplatesCache.invalidate(id)
        tripBudgetLinesCache.invalidate(id)
        tripExpenseBillsCache.invalidate(id)
        tripReceiptFilesCache.invalidate(id)
        tripSettlementPreviewCache.invalidate(id)
        tripSettlementsCache.invalidate(id)
        tripCmsReferencesCache.invalidate(id)
        tripRouteReferencesCache.invalidate(id)
        tripGuideBookingReferencesCache.invalidate(id)
        tripDaysCache.invalidate(id)
        // For example, after a write to trip A, the search keys (A, "beach", null) and (A, null,
        // "x") are both dropped, while (B, "beach", null) stays.
        tripCmsSearchCache.invalidateWhere { key -> key.tripId == id }
        tripRouteSearchCache.invalidateWhere { key -> key.tripId == id }
        tripGuideSearchCache.invalidateWhere { key -> key.tripId == id }
        invalidateTripListCaches()
    }

    // TTLs are in milliseconds measured against the injected clock: 90 seconds for lists and trip
    // pages, 60 seconds for searches and 180 seconds for share previews.
    private companion object {
        const val TripListCacheTtlMillis = 90_000L
        const val TripPageCacheTtlMillis = 90_000L
        const val TripSearchCacheTtlMillis = 60_000L
        const val OpenTripShareCacheTtlMillis = 180_000L
    }
}
