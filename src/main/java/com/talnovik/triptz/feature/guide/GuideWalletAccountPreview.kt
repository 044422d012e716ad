/*
 * A withdrawal account as the wallet screen shows it, with status held as text.
 */
package com.talnovik.triptz.feature.guide

data class GuideWalletAccountPreview(
    val id: String,
    val accountName: String,
    val maskedAccountIdentifier: String,
    val status: String,
    val isDefault: Boolean,
    val requiresAdminProcessing: Boolean,
)
