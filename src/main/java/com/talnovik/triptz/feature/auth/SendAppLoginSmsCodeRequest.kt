/*
 * Serializable request body that carries a single phone number string.
 */
package com.talnovik.triptz.feature.auth

import kotlinx.serialization.Serializable

@Serializable
data class SendAppLoginSmsCodeRequest(
    val phoneNumber: String,
)
