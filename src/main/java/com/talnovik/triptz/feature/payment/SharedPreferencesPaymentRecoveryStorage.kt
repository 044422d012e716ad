/*
 * Stores a single payment recovery binding as six flat preference entries and rebuilds it on read.
 * read returns null as soon as any entry is missing, blank or non-positive, or its channel name
 * matches no enum constant. A partly written or damaged record therefore reads as no binding.
 * write and clear use commit, so they block until the write finishes, and write hands that success
 * flag back to the caller.
 */
package com.talnovik.triptz.feature.payment

import android.content.SharedPreferences

internal class SharedPreferencesPaymentRecoveryStorage(
    private val preferences: SharedPreferences
) : PaymentRecoveryBindingStorage {
    override fun read(): PaymentRecoveryBinding? {
        // Trimmed before the emptiness check, so a value of only spaces counts as absent, and the
        // binding carries the trimmed text.
        val paymentOrderNo = preferences.getString(KeyOrderNo, null)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null
        val userIdentity = preferences.getString(KeyUserIdentity, null)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null
        val recoveryToken = preferences.getString(KeyRecoveryToken, null)
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null
        // -1 is the default for a missing key. takeIf rejects it, and also rejects a stored 0 or
        // negative value; a stored generation of 0 yields null.
        val authGeneration = preferences.getLong(KeyAuthGeneration, -1L)
            .takeIf { it > 0L }
            ?: return null
        val createdAtMillis = preferences.getLong(KeyCreatedAtMillis, -1L)
            .takeIf { it > 0L }
            ?: return null
        // Matched by exact, case-sensitive name, so renaming a constant makes every earlier stored
        // binding unreadable.
        val channel = preferences.getString(KeyChannel, null)
            ?.let { persistedName ->
                PaymentLaunchChannel.entries.firstOrNull { it.name == persistedName }
            }
            ?: return null
        return PaymentRecoveryBinding(
            paymentOrderNo = paymentOrderNo,
            authGeneration = authGeneration,
            userIdentity = userIdentity,
            recoveryToken = recoveryToken,
            channel = channel,
            createdAtMillis = createdAtMillis
        )
    }

    /**
     * Values are written as given, with no trimming or range checks. An authGeneration of 0 is
     * written fine but reads back as null.
     */
    override fun write(binding: PaymentRecoveryBinding): Boolean =
        preferences.edit()
            .putString(KeyOrderNo, binding.paymentOrderNo)
            .putLong(KeyAuthGeneration, binding.authGeneration)
            .putString(KeyUserIdentity, binding.userIdentity)
            .putString(KeyRecoveryToken, binding.recoveryToken)
            .putString(KeyChannel, binding.channel.name)
            .putLong(KeyCreatedAtMillis, binding.createdAtMillis)
            .commit()

    override fun clear() {
        // Removes every key in this preference file, not only the six below; the commit result is
        // discarded.
        preferences.edit().clear().commit()
    }

    /**
     * KeyOrderNo has the same string as the key removed from the legacy file, but here it is
     * written to the encrypted file.
     */
    private companion object {
        const val KeyOrderNo = "payment_order_no"
        const val KeyAuthGeneration = "auth_generation"
        const val KeyUserIdentity = "user_identity"
        const val KeyRecoveryToken = "recovery_token"
        const val KeyChannel = "channel"
        const val KeyCreatedAtMillis = "created_at_millis"
    }
}
