/*
 * Serializable payload giving a guide service package's template, unit price, unit code, quantity
 * range and quantity step.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class CreateGuideServicePackageRequest(
    val templateId: String,
    val unitPrice: Double,
    val packageUnitCode: String,
    val minQuantity: Double,
    val maxQuantity: Double,
    val quantityStep: Double,
    val remark: String? = null
)
