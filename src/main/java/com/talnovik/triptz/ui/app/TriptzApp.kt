package com.talnovik.triptz.ui.app

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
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
import com.talnovik.triptz.ui.theme.TriptzTheme

/**
 * Root composable: every dependency except authSessionManager is optional and defaults to null, so
 * a caller (for example a UI test) can supply only the pieces it exercises. The function itself
 * holds no state; it only installs TriptzTheme and hands every argument through unchanged.
 * Defaults that matter: routeMapCurrentLocationMaxAgeMillis is 300_000 ms, i.e. 5 minutes, and
 * showLaunchSplash is true. nowProvider reads System.currentTimeMillis() unless replaced, which
 * lets a fixed clock be injected. locationPermissionChecker and
 * shouldShowLocationPermissionRationale default to shared function values rather than inline
 * lambdas, so each default is the same instance on every recomposition.
 */
@Composable
fun TriptzApp(
    authSessionManager: AuthSessionManager,
    authRepository: AuthRepository? = null,
    appDocumentRepository: AppDocumentRepository? = null,
    appRuntimeConfigRepository: AppRuntimeConfigRepository? = null,
    contentRepository: ContentRepository? = null,
    homeRepository: HomeRepository? = null,
    profileRepository: ProfileRepository? = null,
    profileWarmupCoordinator: ProfileWarmupCoordinator? = null,
    membershipRepository: MembershipRepository? = null,
    messageRepository: MessageRepository? = null,
    orderRepository: OrderRepository? = null,
    paylinkRepository: PaylinkRepository? = null,
    regionRepository: RegionRepository? = null,
    routeRepository: RouteRepository? = null,
    feedbackRepository: FeedbackRepository? = null,
    safetyRepository: SafetyRepository? = null,
    tripRepository: TripRepository? = null,
    guideRepository: GuideRepository? = null,
    imRepository: ImRepository? = null,
    appUpdateRepository: AppUpdateRepository? = null,
    appUpdateDownloader: AppUpdateDownloader? = null,
    appUpdateInstaller: AppUpdateInstaller? = null,
    tiandituWebService: TiandituWebService? = null,
    routeMapPlaceService: RouteMapPlaceService? = null,
    routeMapRuntimeConfig: RouteMapRuntimeConfig? = null,
    imSessionProvider: (() -> ImRealtimeSession)? = null,
    umengSdkManager: UmengSdkManager? = null,
    privacyConsentStore: PrivacyConsentStore? = null,
    routeMapCurrentLocationStore: RouteMapCurrentLocationStore? = null,
    routeMapCurrentLocationMaxAgeMillis: Long = 300_000L,
    showLaunchSplash: Boolean = true,
    launchIntent: Intent? = null,
    androidUiTestLaunchOptions: AndroidUiTestLaunchOptions? = null,
    nowProvider: () -> Long = { System.currentTimeMillis() },
    locationPermissionChecker: (Context) -> Boolean = TriptzAppTriptzAppClosure2x1,
    currentLocationCityResolver: (suspend (Context, String) -> ResolvedCity?)? = null,
    shouldShowLocationPermissionRationale: (Context) -> Boolean = TriptzAppTriptzAppClosure3x1
) {
    // The argument order here must match the parameter order of TriptzAppTriptzAppClosure4, not
    // the order of this function's signature. For instance, privacyConsentStore and
    // routeMapCurrentLocationStore come first, and showLaunchSplash comes before
    // routeMapCurrentLocationMaxAgeMillis. Several neighbouring arguments share a type:
    // showLaunchSplash is a Boolean, and nowProvider and routeMapCurrentLocationMaxAgeMillis involve
    // Long. Reordering or adding a parameter therefore needs the same change on both sides, or
    // values can silently land in the wrong slot wherever the types still line up.
    TriptzTheme(
        content = {
            TriptzAppTriptzAppClosure4(
                privacyConsentStore,
                routeMapCurrentLocationStore,
                appDocumentRepository,
                authSessionManager,
                authRepository,
                appRuntimeConfigRepository,
                contentRepository,
                homeRepository,
                profileRepository,
                profileWarmupCoordinator,
                membershipRepository,
                messageRepository,
                orderRepository,
                paylinkRepository,
                regionRepository,
                routeRepository,
                feedbackRepository,
                safetyRepository,
                tripRepository,
                guideRepository,
                imRepository,
                appUpdateRepository,
                appUpdateDownloader,
                appUpdateInstaller,
                tiandituWebService,
                routeMapPlaceService,
                routeMapRuntimeConfig,
                imSessionProvider,
                umengSdkManager,
                showLaunchSplash,
                launchIntent,
                androidUiTestLaunchOptions,
                nowProvider,
                routeMapCurrentLocationMaxAgeMillis,
                locationPermissionChecker,
                currentLocationCityResolver,
                shouldShowLocationPermissionRationale
            )
        }
    )
}
