/*
 * Serializable user identity with role codes and permissions, which default to empty lists when
 * absent from decoded input.
 */
package com.talnovik.triptz.feature.auth

import kotlinx.serialization.Serializable

@Serializable
data class CurrentUser(
    val id: String,
    val userName: String,
    val displayName: String,
    val roleCodes: List<String> = emptyList(),
    val permissions: List<String> = emptyList(),
)
