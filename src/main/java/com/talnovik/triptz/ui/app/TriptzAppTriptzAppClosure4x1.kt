/*
 * Decides at the app's top level whether the full UI or a first-launch privacy consent gate is
 * shown, based on a consent flag kept in Compose state. The flag starts from the consent store, is
 * refreshed by a change observer registered in a DisposableEffect, and is set directly when the
 * user agrees. A LaunchedEffect keyed on the flag restarts whenever consent flips. With no store
 * at all the gate is skipped and TriptzRoot always renders. All constructor dependencies are
 * forwarded unchanged to TriptzRoot; only the consent store, the location store and the document
 * repository are also used here.
 */
package com.talnovik.triptz.ui.app

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

import com.talnovik.triptz.core.auth.AuthSessionManager
import com.talnovik.triptz.core.location.ResolvedCity
import com.talnovik.triptz.core.location.RouteMapCurrentLocationStore
import com.talnovik.triptz.core.map.place.RouteMapPlaceService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.core.umeng.PrivacyConsentStore
import com.talnovik.triptz.core.umeng.UmengSdkManager
import com.talnovik.triptz.feature.appdocuments.AppDocumentRepository
import com.talnovik.triptz.feature.appdocuments.FirstLaunchPrivacyConsentGate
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
import com.talnovik.triptz.ui.map.maplibre.OpenFreeMapResourceCacheRegistry

import kotlinx.coroutines.launch

/**
 * Holds every app dependency and implements a composable function type, so an instance can be
 * handed over directly as composable content.
 */
internal class TriptzAppTriptzAppClosure4x1(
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
) : @Composable () -> Unit {

    // Chooses between TriptzRoot and the consent gate on each composition, while the effects keep
    // the consent flag in sync with the store.
    @Composable
    override fun invoke() {
        // The context is only used by the reject handler to find and finish the hosting activity.
        val context = LocalContext.current
        // A null store counts as accepted, and so does any answer from hasConsent() other than
        // false. Keying on the store means a different store instance re-reads the initial value.
        val privacyConsentAccepted = remember(privacyConsentStore) {
            mutableStateOf(privacyConsentStore?.hasConsent() != false)
        }
        // Store callbacks are relayed through this scope, so their work runs in coroutines that
        // are cancelled when this composition leaves.
        val lifecycleScope = rememberCoroutineScope()

        // Keyed on the store, so a new store instance drops the old observer and registers a new
        // one.
        DisposableEffect(privacyConsentStore) {
            val store = privacyConsentStore
            // Re-read the consent state whenever the store reports a change
            val stopObserving = store?.observeChanges {
                // The observer callback does not touch the state itself; it launches a coroutine
                // that gets the store and the state holder.
                lifecycleScope.launch(
                    block = TriptzAppTriptzAppStopObservingClosure4x1x1x1x1x1(store, privacyConsentAccepted)
                )
            } ?: {}
            // The object returned here is the effect's dispose result and receives stopObserving,
            // which is either the store's handle or the no-op fallback when there is no store or
            // no handle.
            TriptzAppTriptzAppInvokeLambdaLambdaInlinedOnDisposeClosure4x1x7x6x1(stopObserving)
        }

        // Keying on the current flag value cancels and relaunches the block each time consent
        // changes, for example from false to true after the user agrees.
        LaunchedEffect(
            privacyConsentAccepted.value,
            TriptzAppTriptzAppClosure4x1x2x1(routeMapCurrentLocationStore, privacyConsentAccepted)
        )

        // When the store is null this branch is always taken, and the flag passed below is then
        // true because of its initial value.
        if (privacyConsentStore == null || privacyConsentAccepted.value) {
            TriptzRoot(
                authSessionManager = authSessionManager,
                authRepository = authRepository,
                appDocumentRepository = appDocumentRepository,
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
                privacyConsentAccepted = privacyConsentAccepted.value,
                routeMapCurrentLocationStore = routeMapCurrentLocationStore,
                routeMapCurrentLocationMaxAgeMillis = routeMapCurrentLocationMaxAgeMillis,
                locationPermissionChecker = locationPermissionChecker,
                currentCityResolver = currentCityResolver,
                shouldShowLocationPermissionRationale = shouldShowLocationPermissionRationale,
            )
        } else {
            // The store is known to be non-null in this branch. Setting the flag to true causes a
            // recomposition that takes the TriptzRoot branch and restarts the LaunchedEffect.
            val onAgreePrivacyConsent = remember(privacyConsentStore, privacyConsentAccepted) {
                {
                    // Writes the acceptance to the store before the in-memory flag is changed.
                    privacyConsentStore.updateConsent(true)
                    privacyConsentAccepted.value = true
                }
            }
            // Declining consent clears cached map resources and closes the app
            val onExitPrivacyConsent = remember(privacyConsentStore, context) {
                {
                    // Records the refusal, so the stored value stays false and the gate reappears
                    // on the next launch.
                    privacyConsentStore.updateConsent(false)
                    // Clears the cached map resources before the activity is closed.
                    OpenFreeMapResourceCacheRegistry.clear()
                    // If the context does not lead to an activity, nothing is finished and the
                    // gate stays on screen.
                    context.findActivity()?.finish()
                    // The safe call yields Unit?, so this explicit Unit keeps the lambda's type as
                    // () -> Unit.
                    Unit
                }
            }
            // The gate gets the two handlers above and reads its documents from the same
            // repository that is later passed to TriptzRoot.
            FirstLaunchPrivacyConsentGate(
                onAccepted = onAgreePrivacyConsent,
                onRejected = onExitPrivacyConsent,
                repository = appDocumentRepository
            )
        }
    }
}
