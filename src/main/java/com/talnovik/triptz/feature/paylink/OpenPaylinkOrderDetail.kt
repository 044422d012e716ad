/*
 * Holds one order's details as a serializable value: its provider, business link, amounts,
 * currency, scene, channel, status and UTC timestamps, all carried as plain fields.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be missing from the input and decode as null, but every other
 * field must be present or kotlinx.serialization throws; the timestamp fields stay unparsed
 * strings.
 */
@Serializable
data class OpenPaylinkOrderDetail(
    val id: String,
    val orderNo: String,
    val paymentProviderConfigId: String,
    val providerConfigCode: String,
    val providerType: PaylinkOrderProvider,
    val businessType: String,
    val businessId: String? = null,
    val clientRequestNo: String,
    val subject: String,
    val description: String? = null,
    val amount: Double,
    val refundedAmount: Double,
    val currency: String,
    val scene: PaylinkOrderScene,
    val channelType: PaylinkOrderChannel,
    val status: PaylinkOrderStatus,
    val expireAtUtc: String,
    val paidAtUtc: String? = null,
    val closedAtUtc: String? = null,
    val failureReason: String? = null,
    val externalTradeNo: String? = null,
    val businessSnapshotJson: String? = null
)
