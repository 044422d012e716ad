/*
 * Bundles every dependency the app's root UI needs into one object and renders it as a full-screen
 * themed surface. The constructor captures repositories, platform services, launch options and
 * small function hooks once. Calling the instance inside a composition draws a Surface and hands
 * each captured value, unchanged and under the same name, to TriptzAppContent. Nothing is kept
 * here beyond those fixed references, so screen logic, state and side effects belong to
 * TriptzAppContent.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.core.umeng.PrivacyConsentStore
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.feature.appdocuments.AppDocumentRepository
import com.talnovik.triptz.feature.auth.AuthRepository
import com.talnovik.triptz.feature.config.AppRuntimeConfigRepository
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.content.ContentRepository
import com.talnovik.triptz.feature.feedback.FeedbackRepository
import com.talnovik.triptz.feature.guide.GuideRepository
import com.talnovik.triptz.feature.home.HomeRepository
import com.talnovik.triptz.feature.im.ImRealtimeSession
import com.talnovik.triptz.feature.im.ImRepository
import com.talnovik.triptz.feature.membership.MembershipRepository
import com.talnovik.triptz.feature.message.MessageRepository
import com.talnovik.triptz.feature.order.OrderRepository
import com.talnovik.triptz.feature.paylink.PaylinkRepository
import com.talnovik.triptz.feature.profile.ProfileRepository
import com.talnovik.triptz.feature.profile.ProfileWarmupCoordinator
import com.talnovik.triptz.feature.region.RegionRepository
import com.talnovik.triptz.feature.route.RouteRepository
import com.talnovik.triptz.feature.safety.SafetyRepository
import com.talnovik.triptz.feature.trip.TripRepository
import com.talnovik.triptz.feature.update.AppUpdateDownloader
import com.talnovik.triptz.feature.update.AppUpdateInstaller
import com.talnovik.triptz.feature.update.AppUpdateRepository

/**
 * Constructor values are read-only references fixed for the life of the instance, so supplying
 * different services means building a new TriptzAppSurfaceContent. Nullable ones such as
 * privacyConsentStore, tiandituWebService, umengSdkManager, deepLinkIntent,
 * androidUiTestLaunchOptions and currentCityResolver are forwarded as null when absent, leaving
 * any fallback to TriptzAppContent. Function values like currentTimeProvider,
 * locationPermissionChecker and imRealtimeSessionFactory are passed along as functions and not
 * called here, so they run only when the content invokes them.
 */
internal class TriptzAppSurfaceContent(
    private val privacyConsentStore: PrivacyConsentStore?,
    private val routeMapCurrentLocationStore: RouteMapCurrentLocationStore,
    private val appDocumentRepository: AppDocumentRepository,
    private val authSessionManager: AuthSessionManager,
    private val authRepository: AuthRepository,
    private val appRuntimeConfigRepository: AppRuntimeConfigRepository,
    private val contentRepository: ContentRepository,
    private val homeRepository: HomeRepository,
    private val profileRepository: ProfileRepository,
    private val profileWarmupCoordinator: ProfileWarmupCoordinator,
    private val membershipRepository: MembershipRepository,
    private val messageRepository: MessageRepository,
    private val orderRepository: OrderRepository,
    private val paymentRepository: PaylinkRepository,
    private val regionRepository: RegionRepository,
    private val routeRepository: RouteRepository,
    private val feedbackRepository: FeedbackRepository,
    private val safetyRepository: SafetyRepository,
    private val tripRepository: TripRepository,
    private val guideRepository: GuideRepository,
    private val imRepository: ImRepository,
    private val appUpdateRepository: AppUpdateRepository,
    private val appUpdateDownloader: AppUpdateDownloader,
    private val appUpdateInstaller: AppUpdateInstaller,
    private val tiandituWebService: TiandituWebService?,
    private val routeMapPlaceService: RouteMapPlaceService,
    private val routeMapRuntimeConfigOverride: RouteMapRuntimeConfig?,
    private val imRealtimeSessionFactory: () -> ImRealtimeSession?,
    private val umengSdkManager: UmengSdkManager?,
    private val showLaunchSplash: Boolean,
    private val deepLinkIntent: Intent?,
    private val androidUiTestLaunchOptions: AndroidUiTestLaunchOptions?,
    private val currentTimeProvider: () -> Long,
    private val routeMapCurrentLocationMaxAgeMillis: Long,
    private val locationPermissionChecker: (Context) -> Boolean,
    private val currentCityResolver: (suspend (Context, String) -> ResolvedCity?)?,
    private val shouldShowLocationPermissionRationale: (Context) -> Boolean,
) {
    // Declared as operator invoke so a holder can call it as content() from any composable; being
    // @Composable it can only run inside a composition, and each recomposition reads the same
    // captured fields.
    @Composable
    operator fun invoke() {
        // fillMaxSize lets the surface cover all the space its parent offers, and the background
        // comes from the nearest MaterialTheme's colorScheme, so the app theme must wrap this call
        // for its colors to apply instead of the Material defaults.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
    ) {
        // Every argument is named, so reordering TriptzAppContent's parameters needs no change
        // here, but a required parameter added there must be added to both the constructor above
        // and this call. Being inside the Surface, the content also inherits the content color
        // Surface derives from its background.
        TriptzAppContent(
            privacyConsentStore = privacyConsentStore,
            routeMapCurrentLocationStore = routeMapCurrentLocationStore,
            appDocumentRepository = appDocumentRepository,
            authSessionManager = authSessionManager,
            authRepository = authRepository,
            appRuntimeConfigRepository = appRuntimeConfigRepository,
            contentRepository = contentRepository,
            homeRepository = homeRepository,
            profileRepository = profileRepository,
            profileWarmupCoordinator = profileWarmupCoordinator,
            membershipRepository = membershipRepository,
            messageRepository = messageRepository,
            orderRepository = orderRepository,
            paymentRepository = paymentRepository,
            regionRepository = regionRepository,
            routeRepository = routeRepository,
            feedbackRepository = feedbackRepository,
            safetyRepository = safetyRepository,
            tripRepository = tripRepository,
            guideRepository = guideRepository,
            imRepository = imRepository,
            appUpdateRepository = appUpdateRepository,
            appUpdateDownloader = appUpdateDownloader,
            appUpdateInstaller = appUpdateInstaller,
            tiandituWebService = tiandituWebService,
            routeMapPlaceService = routeMapPlaceService,
            routeMapRuntimeConfigOverride = routeMapRuntimeConfigOverride,
            imRealtimeSessionFactory = imRealtimeSessionFactory,
            umengSdkManager = umengSdkManager,
            showLaunchSplash = showLaunchSplash,
            deepLinkIntent = deepLinkIntent,
            androidUiTestLaunchOptions = androidUiTestLaunchOptions,
            currentTimeProvider = currentTimeProvider,
            routeMapCurrentLocationMaxAgeMillis = routeMapCurrentLocationMaxAgeMillis,
            locationPermissionChecker = locationPermissionChecker,
            currentCityResolver = currentCityResolver,
            shouldShowLocationPermissionRationale = shouldShowLocationPermissionRationale,
        )
    }
    }
}
