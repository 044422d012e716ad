/*
 * Declares the Retrofit service for a user's travel trips, where every call is a suspend function
 * that returns its payload wrapped in ApiResponse. Calls on an existing trip put its id in the
 * {id} path segment, and nested resources (days, entries, references, budgets, bills, settlements,
 * supplies) add their own ids after it. A caller therefore needs a trip id first, then child ids
 * from the matching list call, before it can update, delete or confirm anything. Create calls and
 * saveMyTripSupplyTemplate return a String, while updates, deletes and most actions return Unit,
 * so current state has to be read again through the matching get call.
 */
package com.talnovik.triptz.feature.trip

import com.talnovik.triptz.core.network.ApiResponse
import com.talnovik.triptz.core.network.PagedResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit generates the implementation from these annotations, and because no path starts with a
 * slash, each one is resolved relative to the base URL. That base URL's path must therefore end in
 * a slash.
 */
interface TripApi {
    /**
     * Retrofit leaves out a query parameter whose value is null, so keyword and status are sent
     * only when the caller sets them. Page, pageSize and includeArchived are non-null and are
     * always sent. For example, getMyTrips() requests page=1&pageSize=20&includeArchived=false.
     */
    @GET("api/me/travel-trips")
    suspend fun getMyTrips(
        @Query("keyword") keyword: String? = null,
        @Query("status") status: Int? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("includeArchived") includeArchived: Boolean = false
    ): ApiResponse<PagedResult<MyTravelTripListItem>>

    /**
     * The String payload is the only data that comes back; the created trip itself has to be read
     * through another call.
     */
    @POST("api/me/travel-trips")
    suspend fun createMyTrip(
        @Body request: CreateTravelTripRequest
    ): ApiResponse<String>

    /**
     * This call replaces trip fields through a PUT, while a status change goes through the
     * separate POST below with its own request type.
     */
    @PUT("api/me/travel-trips/{id}")
    suspend fun updateMyTrip(
        @Path("id") id: String,
        @Body request: UpdateTravelTripRequest
    ): ApiResponse<Unit>

    @POST("api/me/travel-trips/{id}/status")
    suspend fun updateMyTripStatus(
        @Path("id") id: String,
        @Body request: UpdateTravelTripStatusRequest
    ): ApiResponse<Unit>

    /**
     * Sends no body, so only the path id identifies the trip being archived.
     */
    @POST("api/me/travel-trips/{id}/archive")
    suspend fun archiveMyTrip(
        @Path("id") id: String
    ): ApiResponse<Unit>

    /**
     * Returns one aggregate object for the trip rather than a list, unlike the per-resource
     * getters below.
     */
    @GET("api/me/travel-trips/{id}/workbench")
    suspend fun getMyTripWorkbench(
        @Path("id") id: String
    ): ApiResponse<TravelTripWorkbench>

    @GET("api/me/travel-trips/{id}/days")
    suspend fun getMyTripDays(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripDayItem>>

    @POST("api/me/travel-trips/{id}/days")
    suspend fun createMyTripDay(
        @Path("id") id: String,
        @Body request: CreateTravelTripDayRequest
    ): ApiResponse<String>

    /**
     * A day is always addressed through its trip, so both the trip id and the dayId must be
     * supplied, here and in deleteMyTripDay.
     */
    @PUT("api/me/travel-trips/{id}/days/{dayId}")
    suspend fun updateMyTripDay(
        @Path("id") id: String,
        @Path("dayId") dayId: String,
        @Body request: UpdateTravelTripDayRequest
    ): ApiResponse<Unit>

    @DELETE("api/me/travel-trips/{id}/days/{dayId}")
    suspend fun deleteMyTripDay(
        @Path("id") id: String,
        @Path("dayId") dayId: String
    ): ApiResponse<Unit>

    /**
     * Entries sit one level below days, so every entry call needs the trip id and dayId, and
     * update and delete also need the entryId.
     */
    @POST("api/me/travel-trips/{id}/days/{dayId}/entries")
    suspend fun createMyTripDayEntry(
        @Path("id") id: String,
        @Path("dayId") dayId: String,
        @Body request: CreateTravelTripDayEntryRequest
    ): ApiResponse<String>

    @PUT("api/me/travel-trips/{id}/days/{dayId}/entries/{entryId}")
    suspend fun updateMyTripDayEntry(
        @Path("id") id: String,
        @Path("dayId") dayId: String,
        @Path("entryId") entryId: String,
        @Body request: UpdateTravelTripDayEntryRequest
    ): ApiResponse<Unit>

    @DELETE("api/me/travel-trips/{id}/days/{dayId}/entries/{entryId}")
    suspend fun deleteMyTripDayEntry(
        @Path("id") id: String,
        @Path("dayId") dayId: String,
        @Path("entryId") entryId: String
    ): ApiResponse<Unit>

    /**
     * CMS references use a list, search, candidate, create, update and delete set of calls, and
     * route references below repeat the same shape. Update and delete are keyed by referenceId,
     * while the candidate lookup is keyed by cmsContentId.
     */
    @GET("api/me/travel-trips/{id}/cms-references")
    suspend fun getMyTripCmsReferences(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripCmsReferenceItem>>

    /**
     * A null keyword or sourceScope is left out of the query. Page and pageSize default to 1 and
     * 20 and are always sent, the same as in the trip list.
     */
    @GET("api/me/travel-trips/{id}/cms-references/search")
    suspend fun searchMyTripCmsReferences(
        @Path("id") id: String,
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("sourceScope") sourceScope: String? = null
    ): ApiResponse<PagedResult<TravelTripCmsReferenceSearchItem>>

    /**
     * The path uses a CMS content id rather than a reference id, so this can be called before any
     * reference exists for that content.
     */
    @GET("api/me/travel-trips/{id}/cms-references/candidates/{cmsContentId}")
    suspend fun getMyTripCmsReferenceCandidate(
        @Path("id") id: String,
        @Path("cmsContentId") cmsContentId: String
    ): ApiResponse<TravelTripCmsReferenceCandidate>

    @POST("api/me/travel-trips/{id}/cms-references")
    suspend fun createMyTripCmsReference(
        @Path("id") id: String,
        @Body request: CreateTravelTripCmsReferenceRequest
    ): ApiResponse<String>

    @PUT("api/me/travel-trips/{id}/cms-references/{referenceId}")
    suspend fun updateMyTripCmsReference(
        @Path("id") id: String,
        @Path("referenceId") referenceId: String,
        @Body request: UpdateTravelTripCmsReferenceRequest
    ): ApiResponse<Unit>

    @DELETE("api/me/travel-trips/{id}/cms-references/{referenceId}")
    suspend fun deleteMyTripCmsReference(
        @Path("id") id: String,
        @Path("referenceId") referenceId: String
    ): ApiResponse<Unit>

    /**
     * Same pattern as the CMS references, with the candidate lookup keyed by travelRouteId instead
     * of cmsContentId.
     */
    @GET("api/me/travel-trips/{id}/route-references")
    suspend fun getMyTripRouteReferences(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripRouteReferenceItem>>

    @GET("api/me/travel-trips/{id}/route-references/search")
    suspend fun searchMyTripRouteReferences(
        @Path("id") id: String,
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
        @Query("sourceScope") sourceScope: String? = null
    ): ApiResponse<PagedResult<TravelTripRouteReferenceSearchItem>>

    @GET("api/me/travel-trips/{id}/route-references/candidates/{travelRouteId}")
    suspend fun getMyTripRouteReferenceCandidate(
        @Path("id") id: String,
        @Path("travelRouteId") travelRouteId: String
    ): ApiResponse<TravelTripRouteReferenceCandidate>

    @POST("api/me/travel-trips/{id}/route-references")
    suspend fun createMyTripRouteReference(
        @Path("id") id: String,
        @Body request: CreateTravelTripRouteReferenceRequest
    ): ApiResponse<String>

    @PUT("api/me/travel-trips/{id}/route-references/{referenceId}")
    suspend fun updateMyTripRouteReference(
        @Path("id") id: String,
        @Path("referenceId") referenceId: String,
        @Body request: UpdateTravelTripRouteReferenceRequest
    ): ApiResponse<Unit>

    @DELETE("api/me/travel-trips/{id}/route-references/{referenceId}")
    suspend fun deleteMyTripRouteReference(
        @Path("id") id: String,
        @Path("referenceId") referenceId: String
    ): ApiResponse<Unit>

    /**
     * Guide booking references have no candidate lookup, and their search below takes no
     * sourceScope parameter.
     */
    @GET("api/me/travel-trips/{id}/guide-booking-references")
    suspend fun getMyTripGuideBookingReferences(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripGuideBookingReferenceItem>>

    @GET("api/me/travel-trips/{id}/guide-booking-references/search")
    suspend fun searchMyTripGuideBookingReferences(
        @Path("id") id: String,
        @Query("keyword") keyword: String? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20
    ): ApiResponse<PagedResult<TravelTripGuideBookingReferenceSearchItem>>

    @POST("api/me/travel-trips/{id}/guide-booking-references")
    suspend fun createMyTripGuideBookingReference(
        @Path("id") id: String,
        @Body request: CreateTravelTripGuideBookingReferenceRequest
    ): ApiResponse<String>

    @PUT("api/me/travel-trips/{id}/guide-booking-references/{referenceId}")
    suspend fun updateMyTripGuideBookingReference(
        @Path("id") id: String,
        @Path("referenceId") referenceId: String,
        @Body request: UpdateTravelTripGuideBookingReferenceRequest
    ): ApiResponse<Unit>

    @DELETE("api/me/travel-trips/{id}/guide-booking-references/{referenceId}")
    suspend fun deleteMyTripGuideBookingReference(
        @Path("id") id: String,
        @Path("referenceId") referenceId: String
    ): ApiResponse<Unit>

    /**
     * The path segment is "budgets", but items are addressed as budgetLineId in update and delete.
     */
    @GET("api/me/travel-trips/{id}/budgets")
    suspend fun getMyTripBudgetLines(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripBudgetLineItem>>

    @POST("api/me/travel-trips/{id}/budgets")
    suspend fun createMyTripBudgetLine(
        @Path("id") id: String,
        @Body request: CreateTravelTripBudgetLineRequest
    ): ApiResponse<String>

    @PUT("api/me/travel-trips/{id}/budgets/{budgetLineId}")
    suspend fun updateMyTripBudgetLine(
        @Path("id") id: String,
        @Path("budgetLineId") budgetLineId: String,
        @Body request: UpdateTravelTripBudgetLineRequest
    ): ApiResponse<Unit>

    @DELETE("api/me/travel-trips/{id}/budgets/{budgetLineId}")
    suspend fun deleteMyTripBudgetLine(
        @Path("id") id: String,
        @Path("budgetLineId") budgetLineId: String
    ): ApiResponse<Unit>

    @GET("api/me/travel-trips/{id}/expense-bills")
    suspend fun getMyTripExpenseBills(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripExpenseBillListItem>>

    @POST("api/me/travel-trips/{id}/expense-bills")
    suspend fun createMyTripExpenseBill(
        @Path("id") id: String,
        @Body request: CreateTravelTripExpenseBillRequest
    ): ApiResponse<String>

    @PUT("api/me/travel-trips/{id}/expense-bills/{billId}")
    suspend fun updateMyTripExpenseBill(
        @Path("id") id: String,
        @Path("billId") billId: String,
        @Body request: UpdateTravelTripExpenseBillRequest
    ): ApiResponse<Unit>

    @DELETE("api/me/travel-trips/{id}/expense-bills/{billId}")
    suspend fun deleteMyTripExpenseBill(
        @Path("id") id: String,
        @Path("billId") billId: String
    ): ApiResponse<Unit>

    /**
     * Settlements support list, preview, create and per-line actions, with no update or delete of
     * a whole settlement declared.
     */
    @GET("api/me/travel-trips/{id}/settlements")
    suspend fun getMyTripSettlements(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripSettlementItem>>

    /**
     * The preview is a single object fetched separately from the settlement list.
     */
    @GET("api/me/travel-trips/{id}/settlements/preview")
    suspend fun getMyTripSettlementPreview(
        @Path("id") id: String
    ): ApiResponse<TravelTripSettlementPreview>

    @POST("api/me/travel-trips/{id}/settlements")
    suspend fun createMyTripSettlement(
        @Path("id") id: String,
        @Body request: CreateTravelTripSettlementRequest
    ): ApiResponse<String>

    /**
     * Confirming a line and marking it paid are both bodiless POSTs. Each one needs the trip id,
     * the settlementId and the lineId of that line.
     */
    @POST("api/me/travel-trips/{id}/settlements/{settlementId}/lines/{lineId}/confirm")
    suspend fun confirmMyTripSettlementLine(
        @Path("id") id: String,
        @Path("settlementId") settlementId: String,
        @Path("lineId") lineId: String
    ): ApiResponse<Unit>

    @POST("api/me/travel-trips/{id}/settlements/{settlementId}/lines/{lineId}/paid")
    suspend fun markMyTripSettlementLinePaid(
        @Path("id") id: String,
        @Path("settlementId") settlementId: String,
        @Path("lineId") lineId: String
    ): ApiResponse<Unit>

    /**
     * Receipt files are listed and deleted by fileId here, but added only through the multipart
     * upload call further down.
     */
    @GET("api/me/travel-trips/{id}/receipt-files")
    suspend fun getMyTripReceiptFiles(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripReceiptLibraryItem>>

    @DELETE("api/me/travel-trips/{id}/receipt-files/{fileId}")
    suspend fun deleteMyTripReceiptFile(
        @Path("id") id: String,
        @Path("fileId") fileId: String
    ): ApiResponse<Unit>

    @GET("api/me/travel-trips/{id}/supply-templates")
    suspend fun getMyTripSupplyTemplates(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripSupplyTemplate>>

    /**
     * Saving a template returns a String, while applying one returns Unit and carries its choices
     * in the request body.
     */
    @POST("api/me/travel-trips/{id}/supply-templates")
    suspend fun saveMyTripSupplyTemplate(
        @Path("id") id: String,
        @Body request: SaveTravelTripSupplyTemplateRequest
    ): ApiResponse<String>

    @POST("api/me/travel-trips/{id}/supply-templates/apply")
    suspend fun applyMyTripSupplyTemplate(
        @Path("id") id: String,
        @Body request: ApplyTravelTripSupplyTemplateRequest
    ): ApiResponse<Unit>

    @GET("api/me/travel-trips/{id}/supplies")
    suspend fun getMyTripSupplies(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripSupplyListItem>>

    @POST("api/me/travel-trips/{id}/supplies")
    suspend fun createMyTripSupply(
        @Path("id") id: String,
        @Body request: CreateTravelTripSupplyItemRequest
    ): ApiResponse<String>

    @PUT("api/me/travel-trips/{id}/supplies/{supplyItemId}")
    suspend fun updateMyTripSupply(
        @Path("id") id: String,
        @Path("supplyItemId") supplyItemId: String,
        @Body request: UpdateTravelTripSupplyItemRequest
    ): ApiResponse<Unit>

    @DELETE("api/me/travel-trips/{id}/supplies/{supplyItemId}")
    suspend fun deleteMyTripSupply(
        @Path("id") id: String,
        @Path("supplyItemId") supplyItemId: String
    ): ApiResponse<Unit>

    /**
     * Unlike the settlement line actions, confirming a supply item sends a request body.
     */
    @POST("api/me/travel-trips/{id}/supplies/{supplyItemId}/confirm")
    suspend fun confirmMyTripSupply(
        @Path("id") id: String,
        @Path("supplyItemId") supplyItemId: String,
        @Body request: ConfirmTravelTripSupplyItemRequest
    ): ApiResponse<Unit>

    /**
     * Comments can only be listed and created through this interface.
     */
    @GET("api/me/travel-trips/{id}/comments")
    suspend fun getMyTripComments(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripCommentItem>>

    @POST("api/me/travel-trips/{id}/comments")
    suspend fun createMyTripComment(
        @Path("id") id: String,
        @Body request: CreateTravelTripCommentRequest
    ): ApiResponse<String>

    /**
     * Items from this list are handled through processMyTripJoinRequest at the end of the
     * interface, which takes a requestId.
     */
    @GET("api/me/travel-trips/{id}/join-requests")
    suspend fun getMyTripJoinRequests(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripJoinRequestItem>>

    @GET("api/me/travel-trips/{id}/members")
    suspend fun getMyTripMembers(
        @Path("id") id: String
    ): ApiResponse<List<TravelTripMemberItem>>

    @POST("api/me/travel-trips/{id}/cover-files")
    @Multipart
    suspend fun uploadMyTripCoverFile(
        @Path("id") id: String,
        @Part file: MultipartBody.Part
    ): ApiResponse<TravelTripCoverUploadResult>

    /**
     * The remark is sent as its own form part named "remark" next to the file. It is a non-null
     * RequestBody, so the caller must always build one, even for an empty remark.
     */
    @POST("api/me/travel-trips/{id}/receipt-files/upload")
    @Multipart
    suspend fun uploadMyTripReceiptFile(
        @Path("id") id: String,
        @Part file: MultipartBody.Part,
        @Part("remark") remark: RequestBody
    ): ApiResponse<String>

    /**
     * Joining uses only the share code, not a trip id, and sends no body. The trip's details come
     * back in the TravelTripJoinResult.
     */
    @POST("api/me/travel-trips/join/{shareCode}")
    suspend fun joinMyTrip(
        @Path("shareCode") shareCode: String
    ): ApiResponse<TravelTripJoinResult>

    /**
     * This is the only path under api/open instead of api/me, and it looks up a shared trip by its
     * share code.
     */
    @GET("api/open/travel-trips/{shareCode}")
    suspend fun getOpenTripShare(
        @Path("shareCode") shareCode: String
    ): ApiResponse<OpenTravelTripShare>

    /**
     * The decision goes in the request body, and the request is picked out by requestId under the
     * trip id.
     */
    @POST("api/me/travel-trips/{id}/join-requests/{requestId}/process")
    suspend fun processMyTripJoinRequest(
        @Path("id") id: String,
        @Path("requestId") requestId: String,
        @Body request: ProcessTravelTripJoinRequestRequest
    ): ApiResponse<Unit>
}
