/*
 * Refresh trigger; bumping nonce makes an otherwise identical request compare unequal.
 */
package com.talnovik.triptz.feature.profile

internal data class ProfileRefreshRequest(
    val nonce: Int = 0,
    val forceRefresh: Boolean = false,
    val isRetryActionVisible: Boolean = false,
)
