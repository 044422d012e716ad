/*
 * Gates each Umeng call behind the stored privacy consent and drives one lazily obtained
 * UmengSdkFacade through pre-initialization, consented initialization, event tracking, user
 * binding and device-token handling. Most public methods check PrivacyConsentStore first. They
 * then call prepareSdkWrapper, which creates the facade once and attaches the token listener once,
 * and then initializeWithConsent. Device tokens arrive either through that listener or through
 * currentDeviceToken. They all pass through publishDeviceToken, which updates deviceTokenUpdates
 * and rebinds the bound user when the token changes. boundUserId and boundUserDeviceToken are the
 * shared state that keep bindUser from repeating needlessly.
 */
package com.talnovik.triptz.core.umeng

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The primary constructor takes a factory, so getSdkWrapper creates the facade only on first use.
 */
@Singleton
class UmengSdkManager internal constructor(
    private val sdkWrapperFactory: () -> UmengSdkFacade,
    private val privacyConsentStore: PrivacyConsentStore,
) {

    /**
     * Wraps an already-built facade in a constant factory and also stores it directly, so
     * getSdkWrapper returns it without entering the synchronized block.
     */
    @Inject
    constructor(
        sdkWrapper: UmengSdkFacade,
        privacyConsentStore: PrivacyConsentStore,
    ) : this(
        sdkWrapperFactory = { sdkWrapper },
        privacyConsentStore = privacyConsentStore,
    ) {
        this.sdkWrapperInstance = sdkWrapper
    }

    /**
     * Read without a lock. It is written only by the injected constructor or once inside
     * synchronized(this) in getSdkWrapper.
     */
    @Volatile
    private var sdkWrapperInstance: UmengSdkFacade? = null

    /**
     * Set before the listener is attached in prepareSdkWrapper, so the listener is attached at
     * most once per manager.
     */
    @Volatile
    private var hasAttachedDeviceTokenListener = false

    /**
     * Starts as null and afterwards only receives trimmed, non-empty tokens from
     * publishDeviceToken. A StateFlow ignores an assignment equal to its current value, so a
     * repeated token emits nothing new.
     */
    private val _deviceTokenUpdates = MutableStateFlow<String?>(value = null)
    val deviceTokenUpdates: StateFlow<String?> = _deviceTokenUpdates.asStateFlow()

    @Volatile
    private var hasReportedAppStart = false

    /**
     * The trimmed id last passed to bindUser. A different incoming id causes this one to be
     * unbound first.
     */
    @Volatile
    private var boundUserId: String? = null

    /**
     * The token known when boundUserId was last bound, with null meaning no token was known then.
     * A different token triggers a rebind in bindUser, currentDeviceToken and publishDeviceToken.
     */
    @Volatile
    private var boundUserDeviceToken: String? = null

    /**
     * 仅执行友盟预初始化，不替代正式初始化。
     */
    @AnyThread
    fun preInitializePrivacyGate() {
        prepareSdkWrapper().preInitialize()
    }

    /** 在已登录主流程中记录隐私同意并初始化友盟。 */
    @MainThread
    fun initializeForAuthenticatedSession() {
        // Consent is stored before initializing, so later hasConsent checks, including the one in
        // publishDeviceToken, pass.
        privacyConsentStore.updateConsent(consented = true)
        initializeWithConsent(prepareSdkWrapper())
    }

    /** 把启动态最终隐私结论同步给 Umeng，未授权时保持只预初始化不正式初始化。 */
    @AnyThread
    fun syncPrivacyConsent(consented: Boolean) {
        privacyConsentStore.updateConsent(consented)
        val sdkWrapper = prepareSdkWrapper()
        // The result is passed to the SDK even when false. Only true goes on to initialize(), and
        // this path skips initializeWithConsent, so it reports no app start.
        sdkWrapper.updatePrivacyConsent(consented = consented)
        if (consented) {
            sdkWrapper.initialize()
        }
    }

    /** 仅在已记录隐私同意时初始化友盟，未知授权状态时不提前拉起 SDK。 */
    @AnyThread
    fun initializeIfPermitted() {
        if (!privacyConsentStore.hasConsent()) {
            return
        }
        initializeWithConsent(prepareSdkWrapper())
    }

    @AnyThread
    fun trackEvent(eventId: String, properties: Map<String, String> = emptyMap()) {
        if (!privacyConsentStore.hasConsent()) {
            return
        }
        val sdkWrapper = prepareSdkWrapper()
        // Every event ensures initialization first. After the first call, initializeWithConsent
        // only republishes the known token.
        initializeWithConsent(sdkWrapper)
        sdkWrapper.trackEvent(eventId = eventId, properties = properties)
    }

    @AnyThread
    fun bindUser(userId: String) {
        if (!privacyConsentStore.hasConsent() || userId.isBlank()) {
            return
        }
        // Trimmed so that " u1" and "u1" count as the same bound user.
        val normalizedUserId = userId.trim()
        val sdkWrapper = prepareSdkWrapper()
        initializeWithConsent(sdkWrapper)
        // Same user: rebind only if no token is known yet or the token differs from the one
        // recorded at the last bind. For example, a user bound with token A is rebound once the
        // SDK reports B.
        if (boundUserId == normalizedUserId) {
            val refreshedToken = sdkWrapper.deviceToken?.takeIf { it.isNotBlank() }
            if (refreshedToken == null || boundUserDeviceToken != refreshedToken) {
                sdkWrapper.bindUser(normalizedUserId)
                boundUserDeviceToken = refreshedToken
            }
            return
        }
        // Switching users removes the previous alias before binding the new one. A first bind has
        // nothing to unbind.
        boundUserId?.takeIf { it.isNotBlank() }?.let(sdkWrapper::unbindUser)
        boundUserId = normalizedUserId
        sdkWrapper.bindUser(normalizedUserId)
        boundUserDeviceToken = sdkWrapper.deviceToken?.takeIf { it.isNotBlank() }
    }

    @AnyThread
    fun unbindUser() {
        // Local state is cleared even without consent, so a later bindUser starts fresh. The SDK
        // itself is only told when consent exists.
        val previousUserId = boundUserId
        boundUserId = null
        boundUserDeviceToken = null
        if (!privacyConsentStore.hasConsent()) {
            return
        }
        prepareSdkWrapper().unbindUser(previousUserId)
    }

    @AnyThread
    fun currentDeviceToken(): String? {
        if (!privacyConsentStore.hasConsent()) {
            return null
        }
        val sdkWrapper = prepareSdkWrapper()
        if (!sdkWrapper.hasInitialized) {
            initializeWithConsent(sdkWrapper)
        }
        // With no token yet, registration is requested and the token is read again. If it is still
        // missing, it can arrive later through the listener.
        val registeredToken = sdkWrapper.deviceToken?.takeIf { it.isNotBlank() }
        if (registeredToken == null) {
            sdkWrapper.requestDeviceTokenRegistration()
        }
        val refreshedToken = registeredToken ?: sdkWrapper.deviceToken?.takeIf { it.isNotBlank() }
        val currentUserId = boundUserId
        // Rebinds the current user when a fresh token differs from the one recorded at bind time.
        if (refreshedToken != null && currentUserId != null && boundUserDeviceToken != refreshedToken) {
            sdkWrapper.bindUser(currentUserId)
            boundUserDeviceToken = refreshedToken
        }
        // publishDeviceToken ignores null, so a missing token leaves deviceTokenUpdates unchanged.
        publishDeviceToken(token = refreshedToken)
        return refreshedToken
    }

    @AnyThread
    fun areNotificationsEnabled(): Boolean {
        if (!privacyConsentStore.hasConsent()) {
            return false
        }
        val sdkWrapper = prepareSdkWrapper()
        initializeWithConsent(sdkWrapper)
        return sdkWrapper.areNotificationsEnabled()
    }

    /**
     * Submits consent and initializes only when the facade reports it is not yet initialized. It
     * reports app start once per manager and pushes any known non-blank token to
     * publishDeviceToken.
     */
    private fun initializeWithConsent(sdkWrapper: UmengSdkFacade) {
        if (!sdkWrapper.hasInitialized) {
            sdkWrapper.updatePrivacyConsent(consented = true)
            sdkWrapper.initialize()
        }
        if (!hasReportedAppStart) {
            sdkWrapper.reportAppStart()
            hasReportedAppStart = true
        }
        sdkWrapper.deviceToken?.takeIf { it.isNotBlank() }?.let(::publishDeviceToken)
    }

    /**
     * Double-checked flag so that concurrent first calls attach the listener only once. The
     * listener is attached before any initialization, so tokens delivered during init reach
     * publishDeviceToken.
     */
    private fun prepareSdkWrapper(): UmengSdkFacade {
        val sdkWrapper = getSdkWrapper()
        if (!hasAttachedDeviceTokenListener) {
            synchronized(this) {
                if (!hasAttachedDeviceTokenListener) {
                    hasAttachedDeviceTokenListener = true
                    sdkWrapper.setDeviceTokenListener(::publishDeviceToken)
                }
            }
        }
        return sdkWrapper
    }

    /**
     * Every token path ends here. Tokens are dropped without consent and otherwise trimmed, e.g. "
     * abc " becomes "abc" and "  " is ignored. After emitting, the bound user is rebound only when
     * the token differs from boundUserDeviceToken.
     */
    private fun publishDeviceToken(token: String?) {
        if (!privacyConsentStore.hasConsent()) {
            return
        }
        val resolvedToken = token?.trim()?.takeIf { it.isNotEmpty() } ?: return
        _deviceTokenUpdates.value = resolvedToken
        val currentUserId = boundUserId ?: return
        if (boundUserDeviceToken == resolvedToken) {
            return
        }
        // When this runs from the immediate callback inside setDeviceTokenListener, the flag is
        // already true, so this call does not try to attach the listener again.
        val sdkWrapper = prepareSdkWrapper()
        sdkWrapper.bindUser(currentUserId)
        boundUserDeviceToken = resolvedToken
    }

    private fun getSdkWrapper(): UmengSdkFacade {
        // Fast path without the lock. The factory runs at most once, inside the synchronized
        // block.
        sdkWrapperInstance?.let { return it }
        return synchronized(this) {
            sdkWrapperInstance ?: sdkWrapperFactory().also { createdWrapper ->
                sdkWrapperInstance = createdWrapper
            }
        }
    }
}
