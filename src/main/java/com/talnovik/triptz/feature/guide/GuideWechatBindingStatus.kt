/*
 * The guide's binding state: whether bound and subscribed, whether configuration is ready, and an
 * optional message.
 */
package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

@Serializable
data class GuideWechatBindingStatus(
    val isBound: Boolean,
    val isSubscribed: Boolean,
    val configurationReady: Boolean,
    val bindingMessage: String? = null,
)
