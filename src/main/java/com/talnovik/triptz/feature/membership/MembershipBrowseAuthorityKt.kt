/*
 * Maps repository availability, load progress and any failure to a browse authority, taking the
 * first matching case in a fixed order.
 */
@file:JvmName("MembershipBrowseAuthorityKt")

package com.talnovik.triptz.feature.membership

import com.talnovik.triptz.core.network.AppLoadFailure

internal fun resolveMembershipBrowseAuthority(
    membershipRepositoryAvailable: Boolean,
    paymentRepositoryAvailable: Boolean,
    hasCompletedInitialLoad: Boolean,
    isLoading: Boolean,
    membershipSummaryLoaded: Boolean,
    plansLoaded: Boolean,
    providersLoaded: Boolean,
    failure: AppLoadFailure?,
    testFixturesEnabled: Boolean = false,
): MembershipBrowseAuthority = when {
    // With fixtures on and both repositories absent, this returns Preview with purchase allowed,
    // even if a failure or load is pending.
    testFixturesEnabled && !membershipRepositoryAvailable && !paymentRepositoryAvailable ->
        MembershipBrowseAuthority(MembershipAuthorityStatus.Preview, canPurchase = true)
    failure != null ->
        MembershipBrowseAuthority(MembershipAuthorityStatus.Unavailable, canPurchase = false)
    // Only reached without a failure, so a reload after the first load also disables purchase.
    isLoading || !hasCompletedInitialLoad ->
        MembershipBrowseAuthority(MembershipAuthorityStatus.Syncing, canPurchase = false)
    // Needs every flag true; for example, plans and providers loaded but no summary falls to
    // Unavailable.
    membershipRepositoryAvailable &&
        paymentRepositoryAvailable &&
        membershipSummaryLoaded &&
        plansLoaded &&
        providersLoaded ->
        MembershipBrowseAuthority(MembershipAuthorityStatus.Authoritative, canPurchase = true)
    else ->
        MembershipBrowseAuthority(MembershipAuthorityStatus.Unavailable, canPurchase = false)
}
