/*
 * Lists every screen the UI test launch can open. Each entry holds the key that
 * AndroidUiTestLaunchOptions.from compares exactly against the requested key, the route to start
 * on, whether the launch is forced to be authenticated, an optional deferred route and two overlay
 * flags. Most entries start on one of the AppTab routes, so several differ only by key. Keys must
 * stay unique, because lookup takes the first entry that matches.
 */
package com.talnovik.triptz.ui.app

import com.talnovik.triptz.ui.navigation.AppTab

enum class AndroidUiTestScreen(
    val key: String,
    val startRoute: String,
    val requiresAuthentication: Boolean = false,
    val deferredRoute: String? = null,
    val showsLoginOverlay: Boolean = false,
    val showsPublishOverlay: Boolean = false,
) {
    /**
     * Entries without requiresAuthentication launch unauthenticated unless the caller forces
     * authentication.
     */
    Home("home", AppTab.Home.route),
    Trips("trips", AppTab.Trips.route, requiresAuthentication = true),
    Guide("guide", AppTab.Guide.route),
    Profile("profile", AppTab.Profile.route, requiresAuthentication = true),
    /**
     * MessageCenter, ContentCreate and TripCreate start on literal route strings rather than a tab
     * route, so these strings are not tied to AppTab or AppRoutes.
     */
    MessageCenter("message-center", "profile/messages", requiresAuthentication = true),
    /**
     * Login needs no authentication, starts on the Home tab route and is the only entry with
     * showsLoginOverlay set.
     */
    Login("login", AppTab.Home.route, showsLoginOverlay = true),
    /**
     * Publish is the only entry with showsPublishOverlay, and it also requires authentication.
     */
    Publish("publish", AppTab.Home.route, requiresAuthentication = true, showsPublishOverlay = true),
    ContentCreate("content-create", "content/create", requiresAuthentication = true),
    TripCreate("trip-create", "trips/create", requiresAuthentication = true),
    /**
     * These route and content entries share the Home route and flags with Home itself, so only
     * their key tells them apart.
     */
    RouteOverview("route-overview", AppTab.Home.route),
    RoutePlanning("route-planning", AppTab.Home.route),
    RoutePlanningPublic("route-planning-public", AppTab.Home.route),
    /**
     * The five route editor entries all carry the same deferredRoute, built once during enum
     * initialization by debugRouteEditorRoute.
     */
    RouteEditor("route-editor", AppTab.Home.route, requiresAuthentication = true, deferredRoute = debugRouteEditorRoute()),
    RouteEditorOverview("route-editor-overview", AppTab.Home.route, requiresAuthentication = true, deferredRoute = debugRouteEditorRoute()),
    RouteEditorPlanning("route-editor-planning", AppTab.Home.route, requiresAuthentication = true, deferredRoute = debugRouteEditorRoute()),
    RouteEditorPlanningDraft("route-editor-planning-draft", AppTab.Home.route, requiresAuthentication = true, deferredRoute = debugRouteEditorRoute()),
    RouteLocationPicker("route-location-picker", AppTab.Home.route, requiresAuthentication = true, deferredRoute = debugRouteEditorRoute()),
    PgcDetail("pgc-detail", AppTab.Home.route),
    UgcDetail("ugc-detail", AppTab.Home.route),
    GuidePublic("guide-public", AppTab.Guide.route),
    GuideDetail("guide-detail", AppTab.Guide.route),
    GuideDetailQuote("guide-detail-quote", AppTab.Guide.route),
    /**
     * Within the Guide tab, the conversation and booking result entries require authentication,
     * while the public and detail entries do not.
     */
    GuideConversation("guide-conversation", AppTab.Guide.route, requiresAuthentication = true),
    GuideBookingResult("guide-booking-result", AppTab.Guide.route, requiresAuthentication = true),
    /**
     * Every Profile-tab entry from here through PaymentRecovery requires authentication, as
     * Profile itself does.
     */
    ProfileEditor("profile-editor", AppTab.Profile.route, requiresAuthentication = true),
    GuideBuyerBookings("guide-buyer-bookings", AppTab.Profile.route, requiresAuthentication = true),
    GuideBuyerBookingDetail("guide-buyer-booking-detail", AppTab.Profile.route, requiresAuthentication = true),
    GuideApplicationForm("guide-application-form", AppTab.Profile.route, requiresAuthentication = true),
    GuideApplicationStatus("guide-application-status", AppTab.Profile.route, requiresAuthentication = true),
    GuideApplicationRejectedStatus("guide-application-rejected-status", AppTab.Profile.route, requiresAuthentication = true),
    GuideApplicationApprovedStatus("guide-application-approved-status", AppTab.Profile.route, requiresAuthentication = true),
    GuideCenterEntry("guide-center-entry", AppTab.Profile.route, requiresAuthentication = true),
    GuideWorkbench("guide-workbench", AppTab.Profile.route, requiresAuthentication = true),
    GuideCenterProfile("guide-center-profile", AppTab.Profile.route, requiresAuthentication = true),
    GuideCenterQualifications("guide-center-qualifications", AppTab.Profile.route, requiresAuthentication = true),
    GuideCenterPackages("guide-center-packages", AppTab.Profile.route, requiresAuthentication = true),
    GuideCenterCalendar("guide-center-calendar", AppTab.Profile.route, requiresAuthentication = true),
    GuideCenterEarnings("guide-center-earnings", AppTab.Profile.route, requiresAuthentication = true),
    GuideCenterBookings("guide-center-bookings", AppTab.Profile.route, requiresAuthentication = true),
    GuideWallet("guide-wallet", AppTab.Profile.route, requiresAuthentication = true),
    GuideFulfillment("guide-fulfillment", AppTab.Profile.route, requiresAuthentication = true),
    OrderCenter("order-center", AppTab.Profile.route, requiresAuthentication = true),
    /**
     * OrderCenterEmpty has the same route and flags as OrderCenter and differs from it only in its
     * key.
     */
    OrderCenterEmpty("order-center-empty", AppTab.Profile.route, requiresAuthentication = true),
    OrderGuidePendingDetail("order-guide-pending-detail", AppTab.Profile.route, requiresAuthentication = true),
    OrderGuideActiveDetail("order-guide-active-detail", AppTab.Profile.route, requiresAuthentication = true),
    OrderMembershipPending("order-membership-pending", AppTab.Profile.route, requiresAuthentication = true),
    OrderMembershipActive("order-membership-active", AppTab.Profile.route, requiresAuthentication = true),
    OrderCashier("order-cashier", AppTab.Profile.route, requiresAuthentication = true),
    OrderPaymentSuccess("order-payment-success", AppTab.Profile.route, requiresAuthentication = true),
    OrderPaymentProcessing("order-payment-processing", AppTab.Profile.route, requiresAuthentication = true),
    /**
     * OrderPaymentRecovery starts on Home while PaymentRecovery starts on Profile, yet both carry
     * the same deferred route from debugPaymentRecoveryRoute.
     */
    OrderPaymentRecovery("order-payment-recovery", AppTab.Home.route, requiresAuthentication = true, deferredRoute = debugPaymentRecoveryRoute()),
    PaymentRecovery("payment-recovery", AppTab.Profile.route, requiresAuthentication = true, deferredRoute = debugPaymentRecoveryRoute()),
    /**
     * Every Trips-tab entry requires authentication, so each one launches authenticated.
     */
    TripEmpty("trip-empty", AppTab.Trips.route, requiresAuthentication = true),
    TripWorkbench("trip-workbench", AppTab.Trips.route, requiresAuthentication = true),
    TripArchivedWorkbench("trip-archived-workbench", AppTab.Trips.route, requiresAuthentication = true),
    TripBudget("trip-budget", AppTab.Trips.route, requiresAuthentication = true),
    TripBills("trip-bills", AppTab.Trips.route, requiresAuthentication = true),
    TripComments("trip-comments", AppTab.Trips.route, requiresAuthentication = true),
    TripItinerary("trip-itinerary", AppTab.Trips.route, requiresAuthentication = true),
    TripMembers("trip-members", AppTab.Trips.route, requiresAuthentication = true),
    TripPublicInvite("trip-public-invite", AppTab.Trips.route, requiresAuthentication = true),
    TripReference("trip-reference", AppTab.Trips.route, requiresAuthentication = true),
    TripSettlement("trip-settlement", AppTab.Trips.route, requiresAuthentication = true),
    TripSupplies("trip-supplies", AppTab.Trips.route, requiresAuthentication = true),
    TripSuppliesCreate("trip-supplies-create", AppTab.Trips.route, requiresAuthentication = true),
}
