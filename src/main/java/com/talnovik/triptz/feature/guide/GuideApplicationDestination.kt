/*
 * Closed set of guide-application screens, so an exhaustive when over them must handle each case.
 */
package com.talnovik.triptz.feature.guide

sealed interface GuideApplicationDestination {
    data object Form : GuideApplicationDestination

    data object Intro : GuideApplicationDestination

    /**
     * Application is optional here, unlike Status, which needs a preview to be built.
     */
    data class Center(
        val destination: GuideCenterDestination,
        val application: GuideApplicationPreview? = null,
    ) : GuideApplicationDestination

    data class Status(
        val application: GuideApplicationPreview,
    ) : GuideApplicationDestination
}
