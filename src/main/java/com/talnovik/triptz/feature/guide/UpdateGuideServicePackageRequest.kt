package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Body of the service package update: the same fields as the create request.
 */
@Serializable
data class UpdateGuideServicePackageRequest(
    val templateId: String,
    val unitPrice: Double,
    val packageUnitCode: String,
    val minQuantity: Double,
    val maxQuantity: Double,
    val quantityStep: Double,
    val remark: String? = null,
)
