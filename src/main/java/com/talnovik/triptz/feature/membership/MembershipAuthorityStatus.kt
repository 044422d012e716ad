/*
 * Four trust levels that the browse authority resolver assigns to membership data.
 */
package com.talnovik.triptz.feature.membership

internal enum class MembershipAuthorityStatus {
    Preview,
    Authoritative,
    Syncing,
    Unavailable,
}
