/*
 * A withdrawal account as received, with status as an integer code and flags for default and
 * official-account management.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideWithdrawalAccount(
    val id: String,
    val accountName: String,
    val maskedAccountIdentifier: String,
    val status: Int,
    val isDefault: Boolean,
    val isManagedByOfficialAccount: Boolean,
)
