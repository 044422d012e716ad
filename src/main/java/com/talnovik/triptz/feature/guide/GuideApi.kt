/*
 * Declares the Retrofit contract for the guide feature. Each suspend method maps to one HTTP call,
 * and its decoded JSON is wrapped in ApiResponse, with PagedResult inside for paged lists. Public
 * browsing lives under api/open, shared lookups under api/guide-support, and the caller's own
 * profile, packages, calendar, wallet, withdrawals and WeChat binding under api/me/guide. Booking
 * actions are reached both from the customer paths and from the guide's own paths. Nothing is held
 * here; callers unwrap ApiResponse themselves. Paths have no leading slash, so Retrofit resolves
 * them against the base URL.
 */
package com.talnovik.triptz.feature.guide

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

interface GuideApi {
    @GET("api/open/guides")
    suspend fun getOpenGuides(
        @Query("keyword") keyword: String? = null,
        @Query("regionCode") regionCode: String? = null,
        @Query("tagCode") tagCode: String? = null,
        @Query("minHourlyRate") minHourlyRate: Double? = null,
        @Query("maxHourlyRate") maxHourlyRate: Double? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<PagedResult<OpenGuideListItem>>

    @GET("api/open/guides/tags")
    suspend fun getOpenGuideTags(): ApiResponse<List<GuideTag>>

    /**
     * Retrofit URL-encodes slug before putting it in the path, so a "/" inside it stays within one
     * segment.
     */
    @GET("api/open/guides/{slug}")
    suspend fun getOpenGuideDetail(@Path("slug") slug: String): ApiResponse<OpenGuideDetail>

    /**
     * Both bounds go out as plain strings with no formatting here, so the caller controls their
     * exact text.
     */
    @GET("api/open/guides/{slug}/availability")
    suspend fun getOpenGuideAvailability(
        @Path("slug") slug: String,
        @Query("startAtUtc") startAtUtc: String,
        @Query("endAtUtc") endAtUtc: String,
    ): ApiResponse<List<GuideOpenAvailabilitySlot>>

    @GET("api/guide-support/options")
    suspend fun getGuideSupportOptions(): ApiResponse<GuideSupportOptions>

    @GET("api/guide-support/upload-contracts")
    suspend fun getGuideUploadContracts(): ApiResponse<GuideUploadContracts>

    /**
     * The payload type is a nullable String, so a successful reply may still carry no value; the
     * create and upsert calls below share this shape.
     */
    @POST("api/me/guide-application")
    suspend fun applyGuide(@Body request: ApplyGuideRequest): ApiResponse<String?>

    /**
     * Both this call and the profile call below have nullable payload types, so callers must
     * handle a success that has no detail.
     */
    @GET("api/me/guide-application")
    suspend fun getMyGuideApplication(): ApiResponse<GuideApplicationDetail?>

    @GET("api/me/guide/profile")
    suspend fun getMyGuideProfile(): ApiResponse<GuideProfileDetail?>

    @PUT("api/me/guide/profile")
    suspend fun updateMyGuideProfile(@Body request: UpdateGuideProfileRequest): ApiResponse<Unit>

    @POST("api/me/guide/qualifications")
    suspend fun applyMyGuideQualification(
        @Body request: ApplyGuideQualificationRequest,
    ): ApiResponse<String?>

    @GET("api/me/guide/qualifications/definitions")
    suspend fun getMyGuideQualificationDefinitions(): ApiResponse<List<GuideQualificationDefinition>?>

    @GET("api/me/guide/qualifications")
    suspend fun getMyGuideQualifications(): ApiResponse<GuideQualificationOverview?>

    @GET("api/me/guide/packages/unit-options")
    suspend fun getMyGuidePackageUnitOptions(): ApiResponse<List<GuidePackageUnitOption>>

    @GET("api/me/guide/packages/template-options")
    suspend fun getMyGuidePackageTemplateOptions(): ApiResponse<List<GuideServicePackageTemplateOption>>

    @GET("api/me/guide/packages")
    suspend fun getMyGuidePackages(): ApiResponse<List<GuideServicePackageDetail>>

    @POST("api/me/guide/packages")
    suspend fun createMyGuidePackage(
        @Body request: CreateGuideServicePackageRequest,
    ): ApiResponse<String?>

    /**
     * The id goes into the path and the changes go in the body. The reply carries Unit, so seeing
     * the stored package means fetching it again, for example with getMyGuidePackages.
     */
    @PUT("api/me/guide/packages/{id}")
    suspend fun updateMyGuidePackage(
        @Path("id") id: String,
        @Body request: UpdateGuideServicePackageRequest,
    ): ApiResponse<Unit>

    @GET("api/me/guide/calendar")
    suspend fun getMyGuideCalendarRules(): ApiResponse<List<GuideAvailabilityRule>>

    /**
     * A single POST serves for the upsert; rules are only removed through the DELETE below, by id.
     */
    @POST("api/me/guide/calendar")
    suspend fun upsertMyGuideCalendarRule(
        @Body request: UpsertGuideAvailabilityRuleRequest,
    ): ApiResponse<String?>

    @DELETE("api/me/guide/calendar/{id}")
    suspend fun deleteMyGuideCalendarRule(@Path("id") id: String): ApiResponse<Unit>

    @GET("api/me/guide/wallet")
    suspend fun getMyGuideWallet(): ApiResponse<GuideWalletSummary?>

    /**
     * status is a numeric code and is left out of the query when null; paging defaults to page 1
     * with 20 items.
     */
    @GET("api/me/guide/withdrawals")
    suspend fun getMyGuideWithdrawals(
        @Query("status") status: Int? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<PagedResult<GuideWithdrawalRequest>>

    @GET("api/me/guide/withdrawals/{id}")
    suspend fun getMyGuideWithdrawal(@Path("id") id: String): ApiResponse<GuideWithdrawalDetail?>

    /**
     * Unlike the other create calls, this one declares a non-null String payload.
     */
    @POST("api/me/guide/withdrawals")
    suspend fun createMyGuideWithdrawal(
        @Body request: CreateGuideWithdrawalRequest,
    ): ApiResponse<String>

    @DELETE("api/me/guide/withdrawals/accounts/{id}")
    suspend fun deleteMyGuideWithdrawalAccount(@Path("id") id: String): ApiResponse<Unit>

    @PUT("api/me/guide/withdrawals/accounts/{id}/default")
    suspend fun setDefaultMyGuideWithdrawalAccount(@Path("id") id: String): ApiResponse<Unit>

    @PUT("api/me/guide/withdrawals/accounts/{id}/status")
    suspend fun updateMyGuideWithdrawalAccountStatus(
        @Path("id") id: String,
        @Body request: UpdateGuideWithdrawalAccountStatusRequest,
    ): ApiResponse<Unit>

    /**
     * The three status filters are separate Int parameters, and each one is dropped when null. For
     * example, passing only status = 2 sends status=2 plus the paging values.
     */
    @GET("api/me/guide-bookings")
    suspend fun getMyGuideBookings(
        @Query("keyword") keyword: String? = null,
        @Query("status") status: Int? = null,
        @Query("confirmationStatus") confirmationStatus: Int? = null,
        @Query("afterSaleStatus") afterSaleStatus: Int? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<PagedResult<GuideBookingListItem>>

    @GET("api/me/guide-bookings/{id}")
    suspend fun getMyGuideBooking(@Path("id") id: String): ApiResponse<GuideBookingDetail?>

    @POST("api/guide-bookings/quote")
    suspend fun createGuideBookingQuote(
        @Body request: CreateGuideBookingQuoteRequest,
    ): ApiResponse<GuideBookingQuote?>

    @POST("api/guide-bookings")
    suspend fun createGuideBooking(
        @Body request: CreateGuideBookingRequest,
    ): ApiResponse<GuideBookingCheckout?>

    @POST("api/guide-bookings/consultation")
    suspend fun createGuideConsultation(
        @Body request: CreateGuideConsultationRequest,
    ): ApiResponse<GuideConsultation?>

    /**
     * Cancel, review and after-sale each return a nullable GuideBookingDetail instead of Unit. A
     * caller can show that reply without calling getMyGuideBooking again, but must still handle a
     * null payload.
     */
    @POST("api/me/guide-bookings/{id}/cancel")
    suspend fun cancelMyGuideBooking(@Path("id") id: String): ApiResponse<GuideBookingDetail?>

    @POST("api/me/guide-bookings/{id}/review")
    suspend fun submitMyGuideBookingReview(
        @Path("id") id: String,
        @Body request: CreateGuideBookingReviewRequest,
    ): ApiResponse<GuideBookingDetail?>

    @POST("api/me/guide-bookings/{id}/after-sales")
    suspend fun createMyGuideBookingAfterSale(
        @Path("id") id: String,
        @Body request: CreateGuideBookingAfterSaleRequest,
    ): ApiResponse<GuideBookingDetail?>

    /**
     * Takes the same parameters and returns the same result type as getMyGuideBookings; only the
     * path differs (api/me/guide/bookings versus api/me/guide-bookings). Mixing the two up still
     * compiles and decodes.
     */
    @GET("api/me/guide/bookings")
    suspend fun getMyGuideProviderBookings(
        @Query("keyword") keyword: String? = null,
        @Query("status") status: Int? = null,
        @Query("confirmationStatus") confirmationStatus: Int? = null,
        @Query("afterSaleStatus") afterSaleStatus: Int? = null,
        @Query("page") page: Int = 1,
        @Query("pageSize") pageSize: Int = 20,
    ): ApiResponse<PagedResult<GuideBookingListItem>>

    @GET("api/me/guide/bookings/{id}")
    suspend fun getMyGuideProviderBooking(@Path("id") id: String): ApiResponse<GuideBookingDetail?>

    /**
     * Accept, start and complete share OperateGuideBookingServiceRequest, while reject takes
     * RejectGuideBookingRequest. All four post to an action path under the booking id and return
     * the booking detail.
     */
    @POST("api/me/guide/bookings/{id}/accept")
    suspend fun acceptMyGuideProviderBooking(
        @Path("id") id: String,
        @Body request: OperateGuideBookingServiceRequest,
    ): ApiResponse<GuideBookingDetail?>

    @POST("api/me/guide/bookings/{id}/reject")
    suspend fun rejectMyGuideProviderBooking(
        @Path("id") id: String,
        @Body request: RejectGuideBookingRequest,
    ): ApiResponse<GuideBookingDetail?>

    @POST("api/me/guide/bookings/{id}/service/start")
    suspend fun startMyGuideProviderService(
        @Path("id") id: String,
        @Body request: OperateGuideBookingServiceRequest,
    ): ApiResponse<GuideBookingDetail?>

    @POST("api/me/guide/bookings/{id}/service/complete")
    suspend fun completeMyGuideProviderService(
        @Path("id") id: String,
        @Body request: OperateGuideBookingServiceRequest,
    ): ApiResponse<GuideBookingDetail?>

    @GET("api/me/guide/wechat-binding")
    suspend fun getMyGuideWechatBindingStatus(): ApiResponse<GuideWechatBindingStatus?>

    @POST("api/me/guide/wechat-binding/qr-code")
    suspend fun createMyGuideWechatBindingQrCode(): ApiResponse<GuideWechatBindingQrCode?>

    /**
     * Refresh returns Unit, so the binding status has to be read again with
     * getMyGuideWechatBindingStatus to see any change.
     */
    @POST("api/me/guide/wechat-binding/refresh")
    suspend fun refreshMyGuideWechatBinding(): ApiResponse<Unit>

    /**
     * The body is sent as multipart/form-data. slot and remark are named parts built from
     * RequestBody. file is a MultipartBody.Part with no name in its annotation, because Retrofit
     * requires such a part to carry its own name and headers. remark is non-null, so a caller with
     * nothing to say must still supply a body.
     */
    @Multipart
    @POST("api/me/guide/assets/upload")
    suspend fun uploadMyGuideAsset(
        @Part("slot") slot: RequestBody,
        @Part file: MultipartBody.Part,
        @Part("remark") remark: RequestBody,
    ): ApiResponse<GuideFileReference?>
}
