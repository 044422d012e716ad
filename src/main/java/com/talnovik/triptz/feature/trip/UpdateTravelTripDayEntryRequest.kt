/*
 * Serializable data for one trip day entry update: title and sort are required, and every other
 * field defaults to null.
 */
package com.talnovik.triptz.feature.trip

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, an input missing title or sort fails to decode, while omitted
 * optional fields become null.
 */
@Serializable
data class UpdateTravelTripDayEntryRequest(
  val title: String,
  val startTime: String? = null,
  val endTime: String? = null,
  val address: String? = null,
  val remark: String? = null,
  val transportation: String? = null,
  val navigationNote: String? = null,
  val sort: Int,
  val transportationModes: List<String>? = null,
)
