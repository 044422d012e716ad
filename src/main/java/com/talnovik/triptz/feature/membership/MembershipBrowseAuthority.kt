/*
 * Pairs an authority status with whether purchasing is allowed in it.
 */
package com.talnovik.triptz.feature.membership

internal data class MembershipBrowseAuthority(
    val status: MembershipAuthorityStatus,
    val canPurchase: Boolean,
)
