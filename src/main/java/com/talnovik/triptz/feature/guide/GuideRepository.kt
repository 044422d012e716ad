/*
 * Wraps GuideApi for the guide feature and turns each response into its payload with requireData
 * or requireSuccess. Reads for public open guide browsing also go through four in-memory caches.
 * List, tag, detail and availability reads call MemoryCacheStore.load with three things: a key
 * built from their arguments, a time-to-live for that kind of data, and a forceRefresh flag, with
 * the API call passed as the loader. The peek and freshness methods read the same stores and do
 * not call the API. Booking, application, profile, package, calendar, wallet and provider calls go
 * straight to the API and use no cache.
 */
package com.talnovik.triptz.feature.guide

import com.talnovik.triptz.core.cache.MemoryCacheStore
import com.talnovik.triptz.core.network.ApiException
import com.talnovik.triptz.core.network.MultipartUploadParts
import com.talnovik.triptz.core.network.PagedResult
import com.talnovik.triptz.core.network.requireSuccess

/**
 * Each instance owns its own caches, so cached open guide data is shared only by callers holding
 * the same repository. The clock defaults to wall-clock milliseconds and is handed to every store,
 * which lets tests move time for all four at once.
 */
class GuideRepository(
    private val api: GuideApi,
    clock: () -> Long = { System.currentTimeMillis() }
) {
    private companion object {
        /**
         * Lifetimes in milliseconds are 90 s for list pages, 5 min for tags, 3 min for detail and
         * 1 min for availability. Each constant is passed both to load and to the matching
         * hasFresh, so a freshness check and a load judge age the same way.
         */
        private const val OpenGuideListCacheTtlMillis = 90_000L
        private const val OpenGuideTagCacheTtlMillis = 300_000L
        private const val OpenGuideDetailCacheTtlMillis = 180_000L
        private const val OpenGuideAvailabilityCacheTtlMillis = 60_000L
        /**
         * The tag fetch takes no arguments, so this one fixed key holds the single tag list.
         */
        private const val OpenGuideTagsCacheKey = "open-guide-tags"
    }

    // Keyed by the full filter and paging set, so each combination is a separate entry with its
    // own age; for example, page 2 of the same filters does not reuse page 1.
    private val openGuidesCache = MemoryCacheStore<OpenGuidesQueryKey, PagedResult<OpenGuideListItem>>(clock)
    private val openGuideTagsCache = MemoryCacheStore<String, List<GuideTag>>(clock)
    private val openGuideDetailCache = MemoryCacheStore<String, OpenGuideDetail>(clock)
    // Keyed by slug plus the two time strings exactly as given, so the same window written in a
    // different string form becomes a different entry.
    private val openGuideAvailabilityCache =
        MemoryCacheStore<OpenGuideAvailabilityQueryKey, List<GuideOpenAvailabilitySlot>>(clock)

    // The key must carry every argument that the API call uses, or two different queries would
    // share one entry. forceRefresh is passed to load only and is not part of the key.
    suspend fun getOpenGuides(
        keyword: String? = null,
        regionCode: String? = null,
        tagCode: String? = null,
        minHourlyRate: Double? = null,
        maxHourlyRate: Double? = null,
        page: Int = 1,
        pageSize: Int = 20,
        forceRefresh: Boolean = false
    ): PagedResult<OpenGuideListItem> {
        return openGuidesCache.load(
            key = OpenGuidesQueryKey(
                keyword = keyword,
                regionCode = regionCode,
                tagCode = tagCode,
                minHourlyRate = minHourlyRate,
                maxHourlyRate = maxHourlyRate,
                page = page,
                pageSize = pageSize
            ),
            ttlMillis = OpenGuideListCacheTtlMillis,
            forceRefresh = forceRefresh
        ) {
            api.getOpenGuides(
                keyword = keyword,
                regionCode = regionCode,
                tagCode = tagCode,
                minHourlyRate = minHourlyRate,
                maxHourlyRate = maxHourlyRate,
                page = page,
                pageSize = pageSize
            ).requireData()
        }
    }

    // Never calls the API and returns null when nothing is held for these arguments. No TTL is
    // passed, so the entry's age is not judged here. Its defaults must stay equal to those of
    // getOpenGuides, or a default peek would miss a default load.
    fun peekOpenGuides(
        keyword: String? = null,
        regionCode: String? = null,
        tagCode: String? = null,
        minHourlyRate: Double? = null,
        maxHourlyRate: Double? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): PagedResult<OpenGuideListItem>? {
        return openGuidesCache.peek(
            OpenGuidesQueryKey(
                keyword = keyword,
                regionCode = regionCode,
                tagCode = tagCode,
                minHourlyRate = minHourlyRate,
                maxHourlyRate = maxHourlyRate,
                page = page,
                pageSize = pageSize
            )
        )?.value
    }

    // Builds the key exactly as getOpenGuides and peekOpenGuides do, so a change to the key
    // construction in one of the three must be made in all of them.
    fun isOpenGuidesFresh(
        keyword: String? = null,
        regionCode: String? = null,
        tagCode: String? = null,
        minHourlyRate: Double? = null,
        maxHourlyRate: Double? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): Boolean {
        return openGuidesCache.hasFresh(
            key = OpenGuidesQueryKey(
                keyword = keyword,
                regionCode = regionCode,
                tagCode = tagCode,
                minHourlyRate = minHourlyRate,
                maxHourlyRate = maxHourlyRate,
                page = page,
                pageSize = pageSize
            ),
            ttlMillis = OpenGuideListCacheTtlMillis
        )
    }

    // Uses the same load pattern with the fixed key, so one tag list serves every region and
    // filter.
    suspend fun getOpenGuideTags(forceRefresh: Boolean = false): List<GuideTag> {
        return openGuideTagsCache.load(
            key = OpenGuideTagsCacheKey,
            ttlMillis = OpenGuideTagCacheTtlMillis,
            forceRefresh = forceRefresh
        ) {
            api.getOpenGuideTags().requireData()
        }
    }

    fun peekOpenGuideTags(): List<GuideTag>? {
        return openGuideTagsCache.peek(OpenGuideTagsCacheKey)?.value
    }

    fun isOpenGuideTagsFresh(): Boolean {
        return openGuideTagsCache.hasFresh(OpenGuideTagsCacheKey, OpenGuideTagCacheTtlMillis)
    }

    // Runs the two loads one after the other, not in parallel. If the list load throws, the tag
    // load is skipped. Only page 1 of size 20 with no filters except regionCode is primed, so only
    // a later getOpenGuides with the same regionCode and default arguments can reuse it.
    suspend fun warmupLandingData(regionCode: String? = null) {
        getOpenGuides(regionCode = regionCode)
        getOpenGuideTags()
    }

    // Primes only the list entry. Together with warmupSecondaryLandingData it covers the same two
    // loads as warmupLandingData.
    suspend fun warmupPrimaryLandingData(regionCode: String? = null) {
        getOpenGuides(regionCode = regionCode)
    }

    suspend fun warmupSecondaryLandingData() {
        getOpenGuideTags()
    }

    // Detail is cached by slug alone. Any caller asking for the same slug within three minutes
    // gets the cached value unless forceRefresh is set.
    suspend fun getOpenGuideDetail(
        slug: String,
        forceRefresh: Boolean = false
    ): OpenGuideDetail {
        return openGuideDetailCache.load(
            key = slug,
            ttlMillis = OpenGuideDetailCacheTtlMillis,
            forceRefresh = forceRefresh
        ) {
            api.getOpenGuideDetail(slug).requireData()
        }
    }

    // This cache has no peek or freshness method here, so callers can reach it only through this
    // load.
    suspend fun getOpenGuideAvailability(
        slug: String,
        startAtUtc: String,
        endAtUtc: String,
        forceRefresh: Boolean = false
    ): List<GuideOpenAvailabilitySlot> {
        return openGuideAvailabilityCache.load(
            key = OpenGuideAvailabilityQueryKey(slug, startAtUtc, endAtUtc),
            ttlMillis = OpenGuideAvailabilityCacheTtlMillis,
            forceRefresh = forceRefresh
        ) {
            api.getOpenGuideAvailability(slug, startAtUtc, endAtUtc).requireData()
        }
    }

    fun peekOpenGuideDetail(slug: String): OpenGuideDetail? {
        return openGuideDetailCache.peek(slug)?.value
    }

    fun isOpenGuideDetailFresh(slug: String): Boolean {
        return openGuideDetailCache.hasFresh(slug, OpenGuideDetailCacheTtlMillis)
    }

    // Quote, consultation and booking creation bypass the caches. Nothing here clears
    // availability, so a following getOpenGuideAvailability without forceRefresh may return the
    // entry loaded before the booking.
    suspend fun createGuideBookingQuote(
        request: CreateGuideBookingQuoteRequest
    ): GuideBookingQuote {
        return api.createGuideBookingQuote(request).requireData()
    }

    suspend fun createGuideConsultation(
        guideProfileId: String
    ): GuideConsultation {
        // Wraps the single profile id in the request body the API method takes.
        return api.createGuideConsultation(CreateGuideConsultationRequest(guideProfileId)).requireData()
    }

    suspend fun createGuideBooking(
        request: CreateGuideBookingRequest
    ): GuideBookingCheckout {
        return api.createGuideBooking(request).requireData()
    }

    // The traveller-side booking list is not cached, so every call reaches the API. The arguments
    // are passed through unchanged.
    suspend fun getMyGuideBookings(
        keyword: String? = null,
        status: Int? = null,
        confirmationStatus: Int? = null,
        afterSaleStatus: Int? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): PagedResult<GuideBookingListItem> {
        return api.getMyGuideBookings(
            keyword = keyword,
            status = status,
            confirmationStatus = confirmationStatus,
            afterSaleStatus = afterSaleStatus,
            page = page,
            pageSize = pageSize
        ).requireData()
    }

    suspend fun getMyGuideBooking(
        id: String
    ): GuideBookingDetail {
        return api.getMyGuideBooking(id).requireData()
    }

    suspend fun cancelMyGuideBooking(
        id: String
    ): GuideBookingDetail {
        return api.cancelMyGuideBooking(id).requireData()
    }

    suspend fun createMyGuideBookingAfterSale(
        id: String,
        request: CreateGuideBookingAfterSaleRequest
    ): GuideBookingDetail {
        return api.createMyGuideBookingAfterSale(id, request).requireData()
    }

    suspend fun submitMyGuideBookingReview(
        id: String,
        request: CreateGuideBookingReviewRequest
    ): GuideBookingDetail {
        return api.submitMyGuideBookingReview(id, request).requireData()
    }

    // Unlike the other reads, this one handles the response inline. A successful response yields
    // its data, which may be null, and any other response throws ApiException carrying the
    // response's code and message.
    suspend fun getMyGuideApplication(): GuideApplicationDetail? {
        val response = api.getMyGuideApplication()
        return when {
            response.isSuccess -> response.data
            else -> throw ApiException(
                response.code,
                response.message
            )
        }
    }

    suspend fun applyGuide(
        request: ApplyGuideRequest
    ): String {
        return api.applyGuide(request).requireData()
    }

    suspend fun getGuideSupportOptions(): GuideSupportOptions {
        return api.getGuideSupportOptions().requireData()
    }

    suspend fun getGuideUploadContracts(): GuideUploadContracts {
        return api.getGuideUploadContracts().requireData()
    }

    suspend fun uploadMyGuideAsset(
        slot: String,
        fileName: String,
        mimeType: String?,
        bytes: ByteArray,
        remark: String?
    ): GuideFileReference {
        // The slot and remark are sent as text parts next to the file part in one multipart
        // request; a null remark goes as empty text.
        return api.uploadMyGuideAsset(
            slot = MultipartUploadParts.textPart(slot),
            file = MultipartUploadParts.filePart(
                fileName = fileName,
                mimeType = mimeType,
                bytes = bytes
            ),
            remark = MultipartUploadParts.textPart(remark.orEmpty())
        ).requireData()
    }

    suspend fun getMyGuideProfile(): GuideProfileDetail? {
        return api.getMyGuideProfile().requireData()
    }

    // Nothing comes back, so requireSuccess is used instead of requireData. No open guide cache is
    // cleared here, so public list and detail reads may still return entries loaded before the
    // update.
    suspend fun updateMyGuideProfile(request: UpdateGuideProfileRequest) {
        api.updateMyGuideProfile(request).requireSuccess()
    }

    suspend fun getMyGuideQualifications(): GuideQualificationOverview {
        return api.getMyGuideQualifications().requireData()
    }

    suspend fun getMyGuideQualificationDefinitions(): List<GuideQualificationDefinition> {
        return api.getMyGuideQualificationDefinitions().requireData()
    }

    suspend fun applyMyGuideQualification(
        request: ApplyGuideQualificationRequest
    ): String {
        return api.applyMyGuideQualification(request).requireData()
    }

    suspend fun getMyGuidePackages(): List<GuideServicePackageDetail> {
        return api.getMyGuidePackages().requireData()
    }

    suspend fun getMyGuidePackageTemplateOptions(): List<GuideServicePackageTemplateOption> {
        return api.getMyGuidePackageTemplateOptions().requireData()
    }

    suspend fun getMyGuidePackageUnitOptions(): List<GuidePackageUnitOption> {
        return api.getMyGuidePackageUnitOptions().requireData()
    }

    suspend fun createMyGuidePackage(
        request: CreateGuideServicePackageRequest
    ): String {
        return api.createMyGuidePackage(request).requireData()
    }

    // Updates by id and returns nothing. Like the other package calls it goes straight to the API.
    suspend fun updateMyGuidePackage(
        id: String,
        request: UpdateGuideServicePackageRequest
    ) {
        api.updateMyGuidePackage(id, request).requireSuccess()
    }

    suspend fun getMyGuideCalendarRules(): List<GuideAvailabilityRule> {
        return api.getMyGuideCalendarRules().requireData()
    }

    // Returns the String payload from the response unchanged.
    suspend fun upsertMyGuideCalendarRule(
        request: UpsertGuideAvailabilityRuleRequest
    ): String {
        return api.upsertMyGuideCalendarRule(request).requireData()
    }

    // Deletion returns no payload, and requireSuccess is the only check on the response.
    suspend fun deleteMyGuideCalendarRule(
        id: String
    ) {
        api.deleteMyGuideCalendarRule(id).requireSuccess()
    }

    suspend fun getMyGuideWallet(): GuideWalletSummary {
        return api.getMyGuideWallet().requireData()
    }

    suspend fun getMyGuideWithdrawals(
        status: Int? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): PagedResult<GuideWithdrawalRequest> {
        return api.getMyGuideWithdrawals(status = status, page = page, pageSize = pageSize).requireData()
    }

    suspend fun getMyGuideWithdrawal(id: String): GuideWithdrawalDetail {
        return api.getMyGuideWithdrawal(id).requireData()
    }

    // The withdrawal account calls here all take an id, return nothing and check only for success.
    suspend fun setDefaultMyGuideWithdrawalAccount(id: String) {
        api.setDefaultMyGuideWithdrawalAccount(id).requireSuccess()
    }

    suspend fun updateMyGuideWithdrawalAccountStatus(
        id: String,
        request: UpdateGuideWithdrawalAccountStatusRequest
    ) {
        api.updateMyGuideWithdrawalAccountStatus(id, request).requireSuccess()
    }

    suspend fun deleteMyGuideWithdrawalAccount(id: String) {
        api.deleteMyGuideWithdrawalAccount(id).requireSuccess()
    }

    suspend fun getMyGuideWechatBindingStatus(): GuideWechatBindingStatus {
        return api.getMyGuideWechatBindingStatus().requireData()
    }

    suspend fun createMyGuideWechatBindingQrCode(): GuideWechatBindingQrCode {
        return api.createMyGuideWechatBindingQrCode().requireData()
    }

    // Returns nothing. A caller needing the new state has to call getMyGuideWechatBindingStatus
    // afterwards.
    suspend fun refreshMyGuideWechatBinding() {
        api.refreshMyGuideWechatBinding().requireSuccess()
    }

    // Returns the String payload from the response unchanged.
    suspend fun createMyGuideWithdrawal(
        request: CreateGuideWithdrawalRequest
    ): String {
        return api.createMyGuideWithdrawal(request).requireData()
    }

    // Takes the same filters as getMyGuideBookings but calls the provider-side endpoint, so the
    // two lists come from different API methods.
    suspend fun getMyGuideProviderBookings(
        keyword: String? = null,
        status: Int? = null,
        confirmationStatus: Int? = null,
        afterSaleStatus: Int? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): PagedResult<GuideBookingListItem> {
        return api.getMyGuideProviderBookings(
            keyword = keyword,
            status = status,
            confirmationStatus = confirmationStatus,
            afterSaleStatus = afterSaleStatus,
            page = page,
            pageSize = pageSize
        ).requireData()
    }

    suspend fun getMyGuideProviderBooking(
        id: String
    ): GuideBookingDetail {
        return api.getMyGuideProviderBooking(id).requireData()
    }

    // Accept, start and complete all send OperateGuideBookingServiceRequest with an optional
    // remark, and each returns the booking detail from the response.
    suspend fun acceptMyGuideProviderBooking(
        id: String,
        remark: String? = null
    ): GuideBookingDetail {
        return api.acceptMyGuideProviderBooking(
            id,
            OperateGuideBookingServiceRequest(remark = remark)
        ).requireData()
    }

    // Unlike accept, start and complete, reject takes a non-null reason, sent in its own request
    // type.
    suspend fun rejectMyGuideProviderBooking(
        id: String,
        reason: String
    ): GuideBookingDetail {
        return api.rejectMyGuideProviderBooking(
            id,
            RejectGuideBookingRequest(reason = reason)
        ).requireData()
    }

    suspend fun startMyGuideProviderService(
        id: String,
        remark: String? = null
    ): GuideBookingDetail {
        return api.startMyGuideProviderService(
            id,
            OperateGuideBookingServiceRequest(remark = remark)
        ).requireData()
    }

    suspend fun completeMyGuideProviderService(
        id: String,
        remark: String? = null
    ): GuideBookingDetail {
        return api.completeMyGuideProviderService(
            id,
            OperateGuideBookingServiceRequest(remark = remark)
        ).requireData()
    }

}
