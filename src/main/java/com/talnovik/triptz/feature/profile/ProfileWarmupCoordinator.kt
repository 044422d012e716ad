/*
 * Calls three repositories in turn to fetch profile, CMS contents and travel routes, then discards
 * their results and any exceptions.
 */
package com.talnovik.triptz.feature.profile

import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.route.RouteRepository

class ProfileWarmupCoordinator(
    private val profileRepository: ProfileRepository,
    private val contentRepository: ContentRepository,
    private val routeRepository: RouteRepository,
) {
    // Each load is best-effort; a failure does not stop the following ones.
    suspend fun warmupLandingData() {
        // The calls run one after another, so each starts only after the previous one returns or
        // throws.
        runCatching { profileRepository.getMyProfile() }
        runCatching { contentRepository.getMyCmsContents(pageSize = DefaultPageSize) }
        runCatching { routeRepository.getMyTravelRoutes(pageSize = DefaultPageSize) }
    }

    private companion object {
        /**
         * Both paged calls use this, so they request the same page size.
         */
        const val DefaultPageSize = 20
    }
}
