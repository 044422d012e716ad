/*
 * Models one package unit with its quantity step, minimum, maximum, sort key and status, and is
 * marked for encoding and decoding by kotlinx.serialization.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuidePackageUnitOption(
    val id: String,
    val code: String,
    val name: String,
    val displayName: String,
    val quantityStep: Double,
    val minQuantity: Double,
    val maxQuantity: Double,
    val sort: Int,
    val status: Int,
)
