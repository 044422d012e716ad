/*
 * Declares the Umeng SDK calls as one interface: initialization, privacy consent, device-token
 * registration with a listener, app-start reporting, notification check, event tracking and user
 * binding, so callers depend on this contract.
 */
package com.talnovik.triptz.core.umeng

/** Umeng SDK operations used by [UmengSdkManager]; implemented by [UmengSdkWrapper]. */
interface UmengSdkFacade {
    val hasInitialized: Boolean
    val deviceToken: String?

    fun setDeviceTokenListener(listener: (String) -> Unit)
    fun requestDeviceTokenRegistration()
    fun preInitialize()
    fun updatePrivacyConsent(consented: Boolean)
    fun initialize()
    fun reportAppStart()
    fun areNotificationsEnabled(): Boolean
    fun trackEvent(eventId: String, properties: Map<String, String>)
    fun bindUser(userId: String)
    fun unbindUser(userId: String?)
}
