/*
 * Serializable request body listing accepted revision ids; sourcePlatform defaults to "android"
 * when omitted.
 */
package com.talnovik.triptz.feature.appdocuments

import kotlinx.serialization.Serializable

@Serializable
data class AcceptLegalConsentsRequest(
    val revisionIds: List<String>,
    val sourcePlatform: String = "android",
    val appVersion: String,
    val versionCode: Int,
)
