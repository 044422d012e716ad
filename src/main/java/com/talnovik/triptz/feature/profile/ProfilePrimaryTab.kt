package com.talnovik.triptz.feature.profile

/**
 * Visible only in this file; selects between content and route lists.
 */
private enum class ProfilePrimaryTab {
    Content,
    Route,
}
