/*
 * Outcomes of consume, where only Consumed carries the binding that was removed and the others say
 * why nothing was consumed.
 */
package com.talnovik.triptz.feature.payment

sealed interface PaymentRecoveryConsumeResult {
    data class Consumed(val binding: PaymentRecoveryBinding) : PaymentRecoveryConsumeResult
    data object Missing : PaymentRecoveryConsumeResult
    data object SessionChanged : PaymentRecoveryConsumeResult
    data object Invalid : PaymentRecoveryConsumeResult
    data object Superseded : PaymentRecoveryConsumeResult
}
