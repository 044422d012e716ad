/*
 * Payment recovery record tied to one order, auth session and token, where belongsTo requires both
 * the auth generation and the user identity to match.
 */
package com.talnovik.triptz.feature.payment

import com.talnovik.triptz.core.auth.AuthSessionOwner

data class PaymentRecoveryBinding(
    val paymentOrderNo: String,
    val authGeneration: Long,
    val userIdentity: String,
    val recoveryToken: String,
    val channel: PaymentLaunchChannel,
    val createdAtMillis: Long,
) {
    fun belongsTo(owner: AuthSessionOwner): Boolean =
        authGeneration == owner.authGeneration && userIdentity == owner.userIdentity
}
