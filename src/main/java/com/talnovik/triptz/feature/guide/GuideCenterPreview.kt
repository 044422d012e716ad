/*
 * Bundles everything the guide center screen shows into one value. It holds the application and
 * profile, metrics, qualifications and their applications, packages, calendar rules, wallet
 * accounts, ledgers, withdrawals and bookings.
 */
package com.talnovik.triptz.feature.guide

data class GuideCenterPreview(
    val application: GuideApplicationPreview,
    val profile: GuidePreview,
    val metrics: List<GuideCenterMetricPreview>,
    val qualifications: List<GuideQualificationPreview>,
    val qualificationApplications: List<GuideQualificationPreview>,
    val packages: List<GuidePackagePreview>,
    val calendarRules: List<GuideCalendarRulePreview>,
    val accounts: List<GuideWalletAccountPreview>,
    val ledgers: List<GuideWalletLedgerPreview>,
    val withdrawals: List<GuideWithdrawalPreview>,
    val bookings: List<GuideCenterBookingPreview>,
)
