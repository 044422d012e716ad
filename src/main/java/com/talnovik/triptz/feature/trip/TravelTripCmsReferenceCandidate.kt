/*
 * Carries one serializable CMS content record with its title and optional text, cover and
 * publish-time strings, plus lists of address, opening-hour and remark candidates.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * Only cmsContentId and title are required; missing optional keys decode to null or an empty list.
 */
@Serializable
data class TravelTripCmsReferenceCandidate(
  val cmsContentId: String,
  val title: String,
  val summary: String? = null,
  val htmlContent: String? = null,
  val coverFileId: String? = null,
  val coverUrl: String? = null,
  val publishedAtUtc: String? = null,
  val addressCandidates: List<String> = emptyList(),
  val openHourCandidates: List<String> = emptyList(),
  val remarkCandidates: List<String> = emptyList(),
)
