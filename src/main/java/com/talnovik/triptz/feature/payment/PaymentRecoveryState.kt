/*
 * Keeps one process-wide coordinator for the payment recovery binding and passes the remember,
 * authorize, consume and clear calls through to it. The encrypted preferences and the coordinator
 * are each built on first use. Each uses double-checked locking on this object over a volatile
 * field, so concurrent first callers share one instance. If opening the encrypted store throws,
 * nothing is cached and the next call tries again. The first successful open also deletes the
 * order number from an older cleartext preference file.
 */
package com.talnovik.triptz.feature.payment

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.talnovik.triptz.core.auth.AuthSessionOwner

/**
 * Entry point to the payment recovery binding. Lazily creates a
 * PaymentRecoveryBindingCoordinator backed by encrypted preferences; every
 * call is a no-op when the encrypted store cannot be opened.
 */
object PaymentRecoveryState {
    /**
     * Volatile so the unlocked first read in securePreferences sees an instance fully published by
     * the thread that set it under the lock.
     */
    @Volatile
    private var preferences: SharedPreferences? = null

    @Volatile
    private var cachedCoordinator: PaymentRecoveryBindingCoordinator? = null

    /**
     * Returns null both when the encrypted store cannot be opened and whenever the coordinator
     * itself returns null, so callers cannot tell these cases apart.
     */
    fun remember(
        context: Context,
        paymentOrderNo: String,
        owner: AuthSessionOwner,
        channel: PaymentLaunchChannel
    ): PaymentRecoveryBinding? =
        coordinator(context)?.remember(paymentOrderNo, owner, channel)

    fun authorizeWechatCallback(
        context: Context,
        owner: AuthSessionOwner,
        recoveryToken: String?
    ): PaymentRecoveryBinding? =
        coordinator(context)?.authorizeWechatCallback(owner, recoveryToken)

    /**
     * With no store the result is Missing rather than null, so callers always receive a result.
     */
    fun consume(
        context: Context,
        paymentOrderNo: String,
        recoveryToken: String?,
        owner: AuthSessionOwner,
        requireRecoveryToken: Boolean = false
    ): PaymentRecoveryConsumeResult =
        coordinator(context)
            ?.consume(paymentOrderNo, recoveryToken, owner, requireRecoveryToken)
            ?: PaymentRecoveryConsumeResult.Missing

    fun clearIfTokenMatches(context: Context, recoveryToken: String) {
        coordinator(context)?.clearIfTokenMatches(recoveryToken)
    }

    /**
     * The fast path reads the volatile field without locking, and the lock re-checks it. The
     * application context is used so the cached store does not keep a shorter-lived context alive.
     * A null store leaves cachedCoordinator unset.
     */
    private fun coordinator(context: Context): PaymentRecoveryBindingCoordinator? =
        cachedCoordinator ?: synchronized(this) {
            cachedCoordinator ?: securePreferences(context.applicationContext)?.let { encrypted ->
                PaymentRecoveryBindingCoordinator(
                    SharedPreferencesPaymentRecoveryStorage(encrypted)
                ).also { cachedCoordinator = it }
            }
        }

    private fun securePreferences(context: Context): SharedPreferences? =
        preferences ?: synchronized(this) {
            // runCatching turns any exception from key or file creation into null via getOrNull,
            // and preferences then stays null.
            preferences ?: runCatching {
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                // The legacy cleanup runs only after the encrypted store opened, and commit writes
                // synchronously on the calling thread; its Boolean result is ignored.
                EncryptedSharedPreferences.create(
                    context,
                    PreferenceName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                ).also {
                    // Remove the order number left in the legacy cleartext preferences.
                    context
                        .getSharedPreferences(LegacyWechatPreferenceName, Context.MODE_PRIVATE)
                        .edit()
                        .remove(KeyOrderNo)
                        .commit()
                }.also { preferences = it }
            }.getOrNull()
        }

    private const val PreferenceName = "triptz_secure_payment_recovery"
    private const val LegacyWechatPreferenceName = "triptz_wechat_payment"
    private const val KeyOrderNo = "payment_order_no"
}
