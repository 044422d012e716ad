/*
 * Describes one payment provider choice as display strings plus a default flag.
 */
package com.talnovik.triptz.feature.order

data class OrderPaymentProviderPreview(
    val id: String,
    val name: String,
    val sceneText: String,
    val channelText: String,
    val isDefault: Boolean,
)
