/*
 * Each screen in the trip feature is one value of this sealed type, so a navigator can match all
 * of them in a `when` without an else branch. Most destinations carry the TripSummary they act on.
 * The reference detail screens also carry the chosen route, booking or content id, and a few carry
 * flags for how the screen starts.
 */
package com.talnovik.triptz.feature.trip

import com.talnovik.triptz.feature.guide.GuideBuyerBookingPreview
import com.talnovik.triptz.feature.route.RoutePreview

sealed interface TripLocalDestination {
    data object List : TripLocalDestination

    /**
     * The trip defaults to null, so CreateEdit() can be built without one. Only this destination,
     * List and JoinByCode lack a required trip.
     */
    data class CreateEdit(
        val trip: TripSummary? = null,
    ) : TripLocalDestination

    data class Workbench(
        val trip: TripSummary,
    ) : TripLocalDestination

    data class ReferenceCenter(
        val trip: TripSummary,
    ) : TripLocalDestination

    data class ReferenceRouteDetail(
        val trip: TripSummary,
        val route: RoutePreview,
    ) : TripLocalDestination

    data class ReferenceGuideBookingDetail(
        val trip: TripSummary,
        val booking: GuideBuyerBookingPreview,
    ) : TripLocalDestination

    data class ReferenceContentDetail(
        val trip: TripSummary,
        val contentId: String,
    ) : TripLocalDestination

    data class Itinerary(
        val trip: TripSummary,
    ) : TripLocalDestination

    data class Members(
        val trip: TripSummary,
    ) : TripLocalDestination

    /**
     * initialBills has no default, so every caller must set it.
     */
    data class BudgetBilling(
        val trip: TripSummary,
        val initialBills: Boolean,
    ) : TripLocalDestination

    data class Comments(
        val trip: TripSummary,
    ) : TripLocalDestination

    data class Settlement(
        val trip: TripSummary,
    ) : TripLocalDestination

    /**
     * Defaults to false. The flag is part of equality, so two Supplies values differ by it alone.
     */
    data class Supplies(
        val trip: TripSummary,
        val initialShowCreateForm: Boolean = false,
    ) : TripLocalDestination

    data class PublicInvite(
        val trip: TripSummary,
        val fromList: Boolean = false,
    ) : TripLocalDestination

    data object JoinByCode : TripLocalDestination
}
