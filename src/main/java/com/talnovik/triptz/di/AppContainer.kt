/*
 * Builds the app's shared objects once from a Context: consent, location and token stores, an auth
 * session manager, one Json, one OkHttp client with a Retrofit instance over it, and every feature
 * repository made from that Retrofit. Every Retrofit call passes through the client's interceptors
 * and token authenticator, several of which share the session manager. Repositories holding
 * per-user state are added to a cache registry that the session manager was given first. Kotlin
 * runs property initializers top to bottom, so each property may only use ones declared above it;
 * the Tianditu client alone is built lazily, on first read.
 */
package com.talnovik.triptz.di

import android.content.Context
import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.auth.EncryptedPreferencesTokenStore
import com.talnovik.triptz.core.auth.TokenStore
import com.talnovik.triptz.core.cache.AuthenticatedStateCacheRegistry
import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.map.place.PrivacyAwareRouteMapPlaceService
import com.talnovik.triptz.core.map.place.RouteMapPlaceApi
import com.talnovik.triptz.core.map.place.RouteMapPlaceRepository
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituAdminCodeCatalog
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.core.map.tianditu.TiandituWebServiceClient
import com.talnovik.triptz.core.network.AppClientContextInterceptor
import com.talnovik.triptz.core.network.AuthHeaderInterceptor
import com.talnovik.triptz.core.network.AuthTokenRefreshAuthenticator
import com.talnovik.triptz.core.network.UnauthorizedResponseInterceptor
import com.talnovik.triptz.core.network.createTriptzJson
import com.talnovik.triptz.core.umeng.AndroidPrivacyConsentStore
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.core.umeng.UmengSdkWrapper
import com.talnovik.triptz.feature.appdocuments.AppDocumentApi
import com.talnovik.triptz.feature.appdocuments.AppDocumentRepository
import com.talnovik.triptz.feature.auth.AuthApi
import com.talnovik.triptz.feature.auth.AuthRepository
import com.talnovik.triptz.feature.config.AppRuntimeConfigApi
import com.talnovik.triptz.feature.config.AppRuntimeConfigRepository
import com.talnovik.triptz.feature.content.ContentApi
import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.feedback.FeedbackApi
import com.talnovik.triptz.feature.feedback.FeedbackRepository
import com.talnovik.triptz.feature.guide.GuideApi
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeApi
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.im.ImApi
import com.talnovik.triptz.feature.im.ImRealtimeSession
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.im.SignalRImRealtimeSession
import com.talnovik.triptz.feature.membership.MembershipApi
import com.talnovik.triptz.feature.membership.MembershipRepository
import com.talnovik.triptz.feature.message.MessageApi
import com.talnovik.triptz.feature.message.MessageRepository
import com.talnovik.triptz.feature.order.OrderApi
import com.talnovik.triptz.feature.order.OrderRepository
import com.talnovik.triptz.feature.paylink.PaylinkApi
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.profile.ProfileApi
import com.talnovik.triptz.feature.profile.ProfileRepository
import com.talnovik.triptz.feature.profile.ProfileWarmupCoordinator
import com.talnovik.triptz.feature.region.RegionApi
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.RouteApi
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.feature.safety.SafetyApi
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripApi
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.feature.update.AppUpdateApi
import com.talnovik.triptz.feature.update.AppUpdateDownloader
import com.talnovik.triptz.feature.update.AppUpdateInstaller
import com.talnovik.triptz.feature.update.AppUpdateRepository
import com.talnovik.triptz.feature.update.createAppUpdateDownloadHttpClient
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Collaborators get context.applicationContext rather than the passed context. The lazy Tianditu
 * initializer and the Umeng wrapper factory capture the constructor parameter and read
 * applicationContext only when they run.
 */
class AppContainer(context: Context) {

    /**
     * The Tianditu client, the place service and the Umeng manager all use this store; the first
     * two get the bound reference hasConsent, so consent is checked on each call rather than fixed
     * at construction.
     */
    val privacyConsentStore = AndroidPrivacyConsentStore(context.applicationContext)
    val routeMapCurrentLocationStore: RouteMapCurrentLocationStore = RouteMapCurrentLocationStore()

    /**
     * Shared by AuthHeaderInterceptor, the session manager and the IM session factory, which reads
     * the access token through a bound reference.
     */
    val tokenStore: TokenStore = EncryptedPreferencesTokenStore(context.applicationContext)
    /**
     * Starts empty; content, profile, route and trip repositories are passed to register below,
     * and register's return value is what those properties hold. The session manager receives this
     * same registry object before any of those registrations run.
     */
    private val authenticatedStateCaches = AuthenticatedStateCacheRegistry()
    /**
     * The let only names the store; it passes the same tokenStore instance.
     */
    val authSessionManager = tokenStore.let { store ->
        AuthSessionManager(store, authenticatedStateCaches)
    }

    /**
     * One Json serves the Tianditu client, the authenticator, the unauthorized-response
     * interceptor and the Retrofit converter, so all of them parse with the same settings.
     */
    val json: Json = createTriptzJson()

    /** The backend's base URL; the start and the tests point it at this machine. */
    val apiBaseUrl: String = System.getProperty(ApiBaseUrlProperty) ?: "https://api.travel-app.example/"

    /** The Tianditu web service's base URL; the start and the tests point it at its stand-in. */
    val tiandituApiBaseUrl: String =
        System.getProperty(TiandituApiBaseUrlProperty) ?: TiandituWebServiceClient.DefaultApiBaseUrl

    // Null when the client cannot be created.
    private val tiandituWebServiceDelegate = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Any exception while loading the admin code catalog or building the client is caught
        // here, including toHttpUrl rejecting a malformed base URL from the system property. Lazy
        // caches the null like any other value, so a failed build is never retried.
        runCatching {
            TiandituWebServiceClient(
                json = json,
                adminCodeCatalog = TiandituAdminCodeCatalog.fromAssets(context.applicationContext),
                hasPrivacyConsent = privacyConsentStore::hasConsent,
                serviceBaseUrl = tiandituApiBaseUrl.toHttpUrl(),
            )
        }.getOrNull()
    }
    /**
     * The first read runs the initializer under a lock, so concurrent first reads build at most
     * one client; callers must handle null.
     */
    val tiandituWebService: TiandituWebService?
        get() = tiandituWebServiceDelegate.value

    /**
     * Application interceptors run in the order added, whatever the position of the authenticator
     * call. OkHttp consults the authenticator on a 401 below these interceptors, so
     * UnauthorizedResponseInterceptor only sees a 401 that is still there after the authenticator
     * has had its turn.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(AppClientContextInterceptor())
        .addInterceptor(AuthHeaderInterceptor(tokenStore, authSessionManager))
        .authenticator(AuthTokenRefreshAuthenticator(authSessionManager, json))
        .addInterceptor(UnauthorizedResponseInterceptor(authSessionManager, json))
        .addInterceptor(
            HttpLoggingInterceptor().apply {
                // Being last among application interceptors, this logger would see each request
                // after the earlier interceptors have changed it; at NONE it records nothing.
                level = HttpLoggingInterceptor.Level.NONE
            }
        )
        .build()

    /**
     * Retrofit rejects a base URL whose path doesn't end in "/", and a malformed value throws too;
     * either error propagates out of this constructor, unlike a bad Tianditu URL.
     */
    val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    /**
     * Kept private so outside code reaches place lookups only through the consent-checking wrapper
     * below.
     */
    private val routeMapPlaceRepository = RouteMapPlaceRepository(
        api = retrofit.create(RouteMapPlaceApi::class.java),
    )
    val routeMapPlaceService: RouteMapPlaceService = PrivacyAwareRouteMapPlaceService(
        delegate = routeMapPlaceRepository,
        hasPrivacyConsent = privacyConsentStore::hasConsent,
    )

    /**
     * A single proxy instance, handed to both AuthRepository and AppDocumentRepository.
     */
    private val appDocumentApi = retrofit.create(AppDocumentApi::class.java)

    val authRepository = AuthRepository(
        api = retrofit.create(AuthApi::class.java),
        appDocumentApi = appDocumentApi,
    )
    val appDocumentRepository = AppDocumentRepository(
        api = appDocumentApi,
    )
    val appRuntimeConfigRepository = AppRuntimeConfigRepository(
        api = retrofit.create(AppRuntimeConfigApi::class.java),
    )
    /**
     * Registered with the authenticated-state registry, as are profile, route and trip below; the
     * other repositories are not.
     */
    val contentRepository = authenticatedStateCaches.register(
        ContentRepository(
            api = retrofit.create(ContentApi::class.java),
        ),
    )
    val feedbackRepository = FeedbackRepository(
        api = retrofit.create(FeedbackApi::class.java),
    )
    val homeRepository = HomeRepository(
        api = retrofit.create(HomeApi::class.java),
    )
    val profileRepository = authenticatedStateCaches.register(
        ProfileRepository(
            api = retrofit.create(ProfileApi::class.java),
        ),
    )
    val membershipRepository = MembershipRepository(
        api = retrofit.create(MembershipApi::class.java),
    )
    val messageRepository = MessageRepository(
        api = retrofit.create(MessageApi::class.java),
    )
    val orderRepository = OrderRepository(
        api = retrofit.create(OrderApi::class.java),
    )
    val paymentRepository = PaylinkRepository(
        api = retrofit.create(PaylinkApi::class.java),
    )
    val regionRepository = RegionRepository(
        api = retrofit.create(RegionApi::class.java),
    )
    val safetyRepository = SafetyRepository(
        api = retrofit.create(SafetyApi::class.java),
    )
    val routeRepository = authenticatedStateCaches.register(
        RouteRepository(
            api = retrofit.create(RouteApi::class.java),
        ),
    )
    val tripRepository = authenticatedStateCaches.register(
        TripRepository(
            api = retrofit.create(TripApi::class.java),
        ),
    )
    val guideRepository = GuideRepository(
        api = retrofit.create(GuideApi::class.java),
    )
    val imRepository = ImRepository(
        api = retrofit.create(ImApi::class.java),
    )
    val appUpdateRepository = AppUpdateRepository(
        api = retrofit.create(AppUpdateApi::class.java),
    )
    /**
     * Uses its own client from createAppUpdateDownloadHttpClient, so the interceptors,
     * authenticator and timeouts set on okHttpClient do not apply to downloads unless that
     * function sets its own.
     */
    val appUpdateDownloader = AppUpdateDownloader(
        context = context.applicationContext,
        okHttpClient = createAppUpdateDownloadHttpClient(),
    )
    val appUpdateInstaller = AppUpdateInstaller(
        context = context.applicationContext,
    )
    /**
     * Receives the same registered instances held by the properties above, so warmed data lands in
     * repositories the registry knows about.
     */
    val profileWarmupCoordinator = ProfileWarmupCoordinator(
        profileRepository = profileRepository,
        contentRepository = contentRepository,
        routeRepository = routeRepository,
    )
    /**
     * Each invocation makes a new session against the same apiBaseUrl as Retrofit; the token is
     * read through the provider whenever the session asks for it, not when the factory runs.
     */
    val imRealtimeSessionFactory: () -> ImRealtimeSession = {
        SignalRImRealtimeSession(
            apiBaseUrl = apiBaseUrl,
            accessTokenProvider = tokenStore::accessToken,
        )
    }
    /**
     * The wrapper factory defers creating UmengSdkWrapper until the manager calls it.
     */
    val umengSdkManager: UmengSdkManager = UmengSdkManager(
        sdkWrapperFactory = { UmengSdkWrapper(context.applicationContext) },
        privacyConsentStore = privacyConsentStore,
    )

    /**
     * apiBaseUrl and tiandituApiBaseUrl read their properties once, while the container is built,
     * so those must be set before construction; openFreeMapBaseUrl reads its property on every
     * call instead.
     */
    companion object {
        /** System property that names the backend's base URL in place of the shipped one. */
        const val ApiBaseUrlProperty = "triptz.apiBaseUrl"
        /** System property that names the Tianditu web service's base URL in place of the real one. */
        const val TiandituApiBaseUrlProperty = "triptz.tiandituApiBaseUrl"
        /** System property that names OpenFreeMap's tile server in place of the real one. */
        const val OpenFreeMapBaseUrlProperty = "triptz.openFreeMapBaseUrl"

        /** OpenFreeMap's base URL, read when a transport is made so that a test can set it first. */
        fun openFreeMapBaseUrl(): String = System.getProperty(OpenFreeMapBaseUrlProperty) ?: "https://tiles.openfreemap.org/"
    }
}
