/*
 * Names twenty-six profile-area destinations, grouped by prefix: the profile editor, guide buyer
 * bookings, guide application states, guide center pages, guide wallet and fulfillment, and order
 * center, cashier and payment-result screens.
 */
package com.talnovik.triptz.feature.profile

enum class ProfileInitialDestination {
    ProfileEditor,
    GuideBuyerBookings,
    GuideBuyerBookingDetail,
    GuideApplicationForm,
    GuideApplicationStatus,
    GuideApplicationRejectedStatus,
    GuideApplicationApprovedStatus,
    GuideCenterEntry,
    GuideWorkbench,
    GuideCenterProfile,
    GuideCenterQualifications,
    GuideCenterPackages,
    GuideCenterCalendar,
    GuideCenterEarnings,
    GuideCenterBookings,
    GuideWallet,
    GuideFulfillment,
    OrderCenter,
    OrderCenterEmpty,
    OrderGuidePendingDetail,
    OrderGuideActiveDetail,
    OrderMembershipPending,
    OrderMembershipActive,
    OrderCashier,
    OrderPaymentSuccess,
    OrderPaymentProcessing,
}
