package com.talnovik.triptz.feature.profile

/**
 * Selects between content and route lists.
 */
enum class ProfilePrimaryTab {
    Content,
    Route,
}
