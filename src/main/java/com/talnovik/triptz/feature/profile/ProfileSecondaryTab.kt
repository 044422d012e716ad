/*
 * Two values, Mine and Favorite. Their ordinals follow declaration order, so Mine is 0.
 */
package com.talnovik.triptz.feature.profile

internal enum class ProfileSecondaryTab {
    Mine,
    Favorite,
}
