package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/** One of the guide's own service packages, as the packages screen lists and edits it. */
@Serializable
data class GuideServicePackageDetail(
    val id: String,
    val templateId: String,
    val name: String,
    val description: String,
    val currency: String,
    val unitPrice: Double,
    val packageUnitCode: String,
    val packageUnitDisplayName: String,
    val minQuantity: Double,
    val maxQuantity: Double,
    val quantityStep: Double,
    val remark: String? = null,
)
