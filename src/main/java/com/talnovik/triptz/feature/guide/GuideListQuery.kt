/*
 * Bundles three optional guide list filters; any of them may be null.
 */
package com.talnovik.triptz.feature.guide

private data class GuideListQuery(
    val keyword: String?,
    val regionCode: String?,
    val tagCode: String?
)
