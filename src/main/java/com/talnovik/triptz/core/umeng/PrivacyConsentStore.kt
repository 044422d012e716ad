/*
 * Lets callers read, change and watch the consent flag without depending on how it is stored.
 */
package com.talnovik.triptz.core.umeng

/** Stores the user's privacy consent decision. */
interface PrivacyConsentStore {
    fun hasConsent(): Boolean

    fun updateConsent(consented: Boolean)

    /** Calls [listener] whenever the stored consent changes; the returned function unsubscribes. */
    fun observeChanges(listener: () -> Unit): () -> Unit
}
