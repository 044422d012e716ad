/*
 * Calls the Umeng analytics and push SDKs directly for the manager. preInitialize and initialize
 * guard themselves with flags. initialize also installs the notification click handler and forces
 * a push registration, whose callback stores the token and forwards it to the listener from
 * setDeviceTokenListener. registerPushIfNeeded throttles repeated registrations within a 30-second
 * window, and a failure clears that window. Tracking, binding, app-start reporting and the
 * notification check return early until initialize has run. Notification clicks open a matching
 * app deeplink or fall back to launching the app.
 */
package com.talnovik.triptz.core.umeng

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 直接调用第三方 Umeng SDK 的封装实现，供 [UmengSdkManager] 使用。
 */
@Singleton
class UmengSdkWrapper @Inject constructor(
    @ApplicationContext context: Context,
) : UmengSdkFacade {

    /**
     * Holds the application context, so this singleton keeps no shorter-lived context alive.
     */
    private val applicationContext: Context = context.applicationContext

    /**
     * Set at the end of initialize(). Most SDK-facing methods return early while it is false.
     */
    private var initialized = false
    private var preInitialized = false

    /**
     * Token from the last successful registration callback. It takes precedence over the SDK's
     * stored registration id.
     */
    @Volatile
    private var registeredDeviceToken: String? = null

    @Volatile
    private var deviceTokenListener: ((String) -> Unit)? = null

    /**
     * Long.MIN_VALUE means there was no recent registration start. A failure resets it so the next
     * request can retry at once.
     */
    @Volatile
    private var lastPushRegistrationStartedAtMillis: Long = Long.MIN_VALUE

    override val hasInitialized: Boolean
        get() = initialized

    /**
     * Falls back to pushAgent.registrationId, turning a thrown exception into null, and maps blank
     * values to null. Reading it creates the lazy pushAgent.
     */
    override val deviceToken: String?
        get() = registeredDeviceToken ?: runCatching { pushAgent.registrationId }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

    /**
     * Created on first use, which may be a deviceToken read before initialize().
     */
    private val pushAgent by lazy {
        PushAgent.getInstance(applicationContext)
    }

    /**
     * Both click paths try the deeplink first. Custom actions fall back to the package launch
     * intent, and ordinary launches fall back to the SDK's default launchApp.
     */
    private val deeplinkClickHandler = object : UmengNotificationClickHandler() {
        override fun dealWithCustomAction(context: Context, msg: UMessage) {
            if (!launchDeeplink(context = context, deeplink = resolveDeeplink(msg = msg))) {
                openApp(context = context)
            }
        }

        override fun launchApp(context: Context, msg: UMessage) {
            if (!launchDeeplink(context = context, deeplink = resolveDeeplink(msg = msg))) {
                super.launchApp(context, msg)
            }
        }
    }

    /**
     * 当有新的 DeviceToken 时被调用，常用于同步服务端或后续重绑定。
     */
    override fun setDeviceTokenListener(listener: (String) -> Unit) {
        deviceTokenListener = listener
        // A token that is already known is delivered right away, so a listener attached late still
        // receives it.
        deviceToken?.let(listener)
    }

    /**
     * 已初始化但尚无设备令牌时，由上层显式触发一次推送注册。
     */
    override fun requestDeviceTokenRegistration() {
        if (!initialized) {
            return
        }
        // Skipped once any token exists. Otherwise the request still goes through the non-forced
        // throttle.
        if (deviceToken != null) {
            return
        }
        registerPushIfNeeded()
    }

    /**
     * 仅进入预初始化，不会立刻正式初始化。
     */
    override fun preInitialize() {
        if (preInitialized) {
            return
        }
        UMConfigure.preInit(
            applicationContext,
            "YOUR_UMENG_APP_KEY",
            "official",
        )
        UMConfigure.setLogEnabled(false)
        // The flag is set only after both calls, so an exception in preInit leaves it false and a
        // later call tries again.
        preInitialized = true
    }

    override fun updatePrivacyConsent(consented: Boolean) {
        // Ensures pre-init has run before the grant result is submitted, since callers may not
        // have called preInitialize.
        preInitialize()
        UMConfigure.submitPolicyGrantResult(applicationContext, consented)
    }

    /** 在已完成预初始化后执行正式初始化，并开启页面自动采集模式。 */
    override fun initialize() {
        if (initialized) {
            return
        }
        preInitialize()
        // 页面统计交由 SDK 自动采集。
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO)
        pushAgent.setNotificationClickHandler(deeplinkClickHandler)
        UMConfigure.init(
            applicationContext,
            "YOUR_UMENG_APP_KEY",
            "official",
            UMConfigure.DEVICE_TYPE_PHONE,
            "YOUR_UMENG_PUSH_SECRET",
        )
        // initialized is set before registration starts, so requestDeviceTokenRegistration and the
        // other guarded methods work from here on. Registration is forced, so it runs even inside
        // an active window.
        initialized = true
        registerPushIfNeeded(force = true)
    }

    /**
     * 统一处理设备换取的幂等注册，避免多个启动/刷新入口并发重复发起注册。
     */
    private fun registerPushIfNeeded(force: Boolean = false) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not shift the window.
        val nowMillis = SystemClock.elapsedRealtime()
        val shouldStartRegistration = synchronized(this) {
            val lastStartedAtMillis = lastPushRegistrationStartedAtMillis
            // Example: a start at 10000 ms blocks non-forced calls until 40000 ms. At 39999 the
            // difference is 29999, under 30000, so the call is skipped. The >= 0 test keeps the
            // MIN_VALUE reset from counting as recent. Without it, subtracting MIN_VALUE would
            // overflow to a negative value and block the call.
            if (!force && lastStartedAtMillis >= 0 && nowMillis - lastStartedAtMillis < PushRegistrationRetryIntervalMillis) {
                false
            } else {
                lastPushRegistrationStartedAtMillis = nowMillis
                true
            }
        }
        if (!shouldStartRegistration) {
            return
        }
        try {
            pushAgent.register(
                object : IUmengRegisterCallback {
                    override fun onSuccess(deviceToken: String?) {
                        // A success with a null or blank token only logs. The timestamp stays, so
                        // retries wait out the window.
                        val resolvedToken = deviceToken?.trim()?.takeIf { it.isNotEmpty() }
                        if (resolvedToken == null) {
                            Log.w(LogTag, "友盟推送注册成功但未返回设备令牌")
                            return
                        }
                        // The vendor registrar is called only once a usable token exists, before
                        // the token is stored and forwarded to the listener.
                        UmengVendorPushRegistrar.register(applicationContext)
                        registeredDeviceToken = resolvedToken
                        Log.i(LogTag, "友盟推送设备注册成功")
                        deviceTokenListener?.invoke(resolvedToken)
                    }

                    override fun onFailure(errCode: String?, errDesc: String?) {
                        // Clearing the timestamp lets the next requestDeviceTokenRegistration
                        // retry immediately instead of waiting 30 seconds.
                        lastPushRegistrationStartedAtMillis = Long.MIN_VALUE
                        Log.e(
                            LogTag,
                            "友盟推送设备注册失败，错误码=${errCode.orEmpty()}，原因=${errDesc.orEmpty()}",
                        )
                    }
                },
            )
        } catch (throwable: RuntimeException) {
            // A RuntimeException thrown by register is logged and resets the throttle, as a
            // callback failure does.
            lastPushRegistrationStartedAtMillis = Long.MIN_VALUE
            Log.e(LogTag, "友盟推送设备注册调用异常", throwable)
        }
    }

    override fun reportAppStart() {
        if (!initialized) {
            return
        }
        runCatching { pushAgent.onAppStart() }
    }

    override fun areNotificationsEnabled(): Boolean {
        if (!initialized) {
            return false
        }
        return runCatching {
            // Returns false before initialize or when the check throws.
            NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
        }.getOrDefault(false)
    }

    override fun trackEvent(eventId: String, properties: Map<String, String>) {
        if (!initialized) {
            return
        }
        // Events without properties use the plain call. Other properties are copied into a
        // HashMap<String, Any> for onEventObject.
        if (properties.isEmpty()) {
            MobclickAgent.onEvent(applicationContext, eventId)
            return
        }
        MobclickAgent.onEventObject(
            applicationContext,
            eventId,
            HashMap<String, Any>(properties),
        )
    }

    override fun bindUser(userId: String) {
        if (!initialized) {
            return
        }
        // Registers the user id as a push alias of type "userId" and signs in the analytics
        // profile.
        pushAgent.setAlias(userId, "userId", null)
        MobclickAgent.onProfileSignIn(userId)
    }

    override fun unbindUser(userId: String?) {
        if (!initialized) {
            return
        }
        // A null or blank id skips alias removal, but the analytics profile is signed off either
        // way.
        val aliasToRemove = userId?.trim().orEmpty()
        if (aliasToRemove.isNotBlank()) {
            pushAgent.deleteAlias(aliasToRemove, "userId", null)
        }
        MobclickAgent.onProfileSignOff()
    }

    private fun resolveDeeplink(msg: UMessage): String? {
        msg.custom?.takeIf { it.isNotBlank() && it.startsWith("triptz://") }?.let { return it }
        msg.extra?.get("deeplink")
            ?.takeIf { it.isNotBlank() && it.startsWith("triptz://") }
            ?.let { return it }
        return null
    }

    private fun launchDeeplink(context: Context, deeplink: String?): Boolean {
        val targetUri = deeplink ?: return false
        return runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUri)).apply {
                // The intent is limited to this app's package. NEW_TASK allows starting from a
                // non-activity context, and any exception while starting returns false so the
                // caller falls back.
                `package` = context.packageName
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }.isSuccess
    }

    private fun openApp(context: Context) {
        // A missing launch intent or a failed start is silently ignored.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        runCatching {
            intent?.let(context::startActivity)
        }
    }

    private companion object {
        const val LogTag = "TriptzUmengPush"
        /**
         * The throttle window that applies only to non-forced registrations.
         */
        const val PushRegistrationRetryIntervalMillis = 30_000L
    }
}
