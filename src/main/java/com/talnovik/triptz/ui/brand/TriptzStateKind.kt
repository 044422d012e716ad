/*
 * Lists each page state the brand layer can show, each tied to one drawable illustration.
 * TriptzStateCopyCatalog.resolve switches over these same entries to supply the matching text.
 */
package com.talnovik.triptz.ui.brand

import androidx.annotation.DrawableRes
import com.talnovik.triptz.R

enum class TriptzStateKind(
    @param:DrawableRes val illustrationRes: Int,
) {
    /**
     * Adding an entry needs its own drawable and a new branch in TriptzStateCopyCatalog.resolve.
     * That when has no else, so the code won't compile until the new entry is covered.
     */
    Loading(R.drawable.tz_brand_state_loading),
    TripEmpty(R.drawable.tz_brand_state_trip_empty),
    SearchEmpty(R.drawable.tz_brand_state_search_empty),
    ContentEmpty(R.drawable.tz_brand_state_content_empty),
    GuideEmpty(R.drawable.tz_brand_state_guide_empty),
    FavoritesEmpty(R.drawable.tz_brand_state_favorites_empty),
    RouteEmpty(R.drawable.tz_brand_state_route_empty),
    OrderEmpty(R.drawable.tz_brand_state_order_empty),
    BookingEmpty(R.drawable.tz_brand_state_booking_empty),
    MessageEmpty(R.drawable.tz_brand_state_message_empty),
    NotificationEmpty(R.drawable.tz_brand_state_notification_empty),
    LoginRequired(R.drawable.tz_brand_state_login_required),
    LocationPermission(R.drawable.tz_brand_state_location_permission),
    NetworkOffline(R.drawable.tz_brand_state_network_offline),
    MapUnavailable(R.drawable.tz_brand_state_map_unavailable),
    LoadFailed(R.drawable.tz_brand_state_load_failed),
    PaymentProcessing(R.drawable.tz_brand_state_payment_processing),
    PaymentFailed(R.drawable.tz_brand_state_payment_failed),
    PaymentCanceled(R.drawable.tz_brand_state_payment_canceled),
    Success(R.drawable.tz_brand_state_success),
    Maintenance(R.drawable.tz_brand_state_maintenance),
}
