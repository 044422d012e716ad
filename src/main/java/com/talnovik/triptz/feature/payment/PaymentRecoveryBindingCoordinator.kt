/*
 * Keeps one stored payment recovery binding so that a payment result can be tied back to the
 * session that started it. remember creates and writes the binding. authorizeWechatCallback checks
 * a Wechat callback token without removing the binding. consume validates the binding and clears
 * it. clearIfTokenMatches drops the binding by its token. Every public method runs under one lock,
 * and the three token checks read the binding through currentBinding, which discards bindings
 * older than a day or dated in the future.
 */
package com.talnovik.triptz.feature.payment

import com.talnovik.triptz.core.auth.AuthSessionOwner
import java.util.UUID

class PaymentRecoveryBindingCoordinator(
    private val storage: PaymentRecoveryBindingStorage,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val tokenFactory: () -> String = { UUID.randomUUID().toString() },
) {
    private val lock = Any()

    fun remember(
        paymentOrderNo: String,
        owner: AuthSessionOwner,
        channel: PaymentLaunchChannel,
    ): PaymentRecoveryBinding? = synchronized(lock) {
        // A blank order number or a token that trims to empty returns null, and nothing is
        // written.
        val normalizedOrderNo = paymentOrderNo.trim().ifEmpty { return null }
        if (owner.authGeneration <= 0 || owner.userIdentity.isBlank()) return null
        val token = tokenFactory().trim().ifEmpty { return null }
        val binding = PaymentRecoveryBinding(
            paymentOrderNo = normalizedOrderNo,
            authGeneration = owner.authGeneration,
            userIdentity = owner.userIdentity,
            recoveryToken = token,
            channel = channel,
            createdAtMillis = nowMillis(),
        )
        // A failed storage write returns null, so a binding is only returned once it has been
        // persisted.
        if (!storage.write(binding)) return null
        binding
    }

    fun authorizeWechatCallback(
        owner: AuthSessionOwner,
        recoveryToken: String?,
    ): PaymentRecoveryBinding? = synchronized(lock) {
        val binding = currentBinding() ?: return null
        if (binding.channel != PaymentLaunchChannel.Wechat) return null
        val token = recoveryToken?.trim()?.ifEmpty { null } ?: return null
        if (token != binding.recoveryToken) return null
        // A matching token presented by another session wipes the binding instead of leaving it in
        // storage.
        if (!binding.belongsTo(owner)) {
            storage.clear()
            return null
        }
        binding
    }

    fun consume(
        paymentOrderNo: String,
        recoveryToken: String?,
        owner: AuthSessionOwner,
        requireRecoveryToken: Boolean = false,
    ): PaymentRecoveryConsumeResult = synchronized(lock) {
        val binding = currentBinding() ?: return PaymentRecoveryConsumeResult.Missing
        if (!binding.belongsTo(owner)) {
            storage.clear()
            return PaymentRecoveryConsumeResult.SessionChanged
        }
        val incomingToken = recoveryToken?.trim()?.ifEmpty { null }
        if (requireRecoveryToken && incomingToken == null) {
            return PaymentRecoveryConsumeResult.Invalid
        }
        // A missing token passes unless requireRecoveryToken is set; a different token returns
        // Superseded and keeps the binding.
        if (incomingToken != null && incomingToken != binding.recoveryToken) {
            return PaymentRecoveryConsumeResult.Superseded
        }
        if (binding.paymentOrderNo != paymentOrderNo.trim()) {
            // The stored token paired with another order is inconsistent, so the binding is dropped.
            return if (incomingToken == binding.recoveryToken) {
                storage.clear()
                PaymentRecoveryConsumeResult.Invalid
            } else {
                PaymentRecoveryConsumeResult.Superseded
            }
        }
        storage.clear()
        PaymentRecoveryConsumeResult.Consumed(binding)
    }

    fun clearIfTokenMatches(recoveryToken: String) {
        synchronized(lock) {
            if (storage.read()?.recoveryToken == recoveryToken) {
                storage.clear()
            }
        }
    }

    private fun currentBinding(): PaymentRecoveryBinding? {
        val binding = storage.read() ?: return null
        val age = nowMillis() - binding.createdAtMillis
        // For example, a binding created at 1,000 and read at 86,401,001 has an age of 86,400,001,
        // which is over the limit, so it is cleared.
        if (age < 0 || age > MaxBindingAgeMillis) {
            storage.clear()
            return null
        }
        return binding
    }

    private companion object {
        const val MaxBindingAgeMillis = 24L * 60L * 60L * 1000L
    }
}
