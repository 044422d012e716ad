/*
 * Stores at most one binding, and write reports whether the write succeeded.
 */
package com.talnovik.triptz.feature.payment

interface PaymentRecoveryBindingStorage {
    fun read(): PaymentRecoveryBinding?
    fun write(binding: PaymentRecoveryBinding): Boolean
    fun clear()
}
