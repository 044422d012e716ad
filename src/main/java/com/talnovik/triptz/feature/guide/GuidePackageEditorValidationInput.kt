/*
 * Groups six editor inputs, all raw strings: template id, price, unit code and three quantity
 * settings.
 */
package com.talnovik.triptz.feature.guide

data class GuidePackageEditorValidationInput(
    val templateId: String,
    val price: String,
    val unitCode: String,
    val minQuantity: String,
    val maxQuantity: String,
    val quantityStep: String,
)
