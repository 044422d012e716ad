/*
 * Hosts the app's Compose UI and decides which dependencies it receives from the application
 * container. The launch intent is kept in Compose state, so when a new intent reaches the running
 * activity the content recomposes and re-reads it. From that intent, ui-test launch options are
 * parsed. When options are present, every repository and service except the session manager is
 * passed as null, and the splash is turned off. Route screens in that mode get a fake map service
 * with a fixed map config. On a normal launch, the container's real objects are handed to
 * TriptzApp.
 */
package com.talnovik.triptz.ui.app

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talnovik.triptz.TriptzApplication
import com.talnovik.triptz.core.map.tianditu.AndroidUiTestTiandituWebService
import com.talnovik.triptz.core.map.tianditu.TiandituWebService
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import kotlin.LazyThreadSafetyMode

class MainActivity : ComponentActivity() {
    // Compose 场景入口统一由这里注入应用级依赖。
    private var latestIntent by mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set before setContent so that the first composition already sees the launch
        // intent.
        latestIntent = intent
        // The window background gets a fixed light colour before any Compose content draws.
        window.setBackgroundDrawable(
            ColorDrawable(
                Color.rgb(
                    248,
                    250,
                    249,
                ),
            ),
        )
        // The container is only fetched on first access inside composition. NONE skips locking,
        // which relies on every read happening on the main thread. authSessionManager is read in
        // both modes, so this access always happens.
        val container by lazy(LazyThreadSafetyMode.NONE) {
            (application as TriptzApplication).getAppContainer()
        }

        setContent {
            // This is parsed again on every recomposition. A null result means a normal launch.
            val uiTestOptions = AndroidUiTestLaunchOptions.fromIntent(latestIntent)
            // ui-test 入口不走任何登录链路。
            val isUiTest = uiTestOptions != null
            // When there are no options, the safe call gives null, which is not in the set. A
            // normal launch therefore never gets the fake map service; only the listed route
            // screens do.
            val shouldUseFakeTianditu = uiTestOptions?.screen in setOf(
                AndroidUiTestScreen.RouteOverview,
                AndroidUiTestScreen.RoutePlanning,
                AndroidUiTestScreen.RoutePlanningPublic,
                AndroidUiTestScreen.RouteEditor,
                AndroidUiTestScreen.RouteEditorOverview,
                AndroidUiTestScreen.RouteEditorPlanning,
                AndroidUiTestScreen.RouteEditorPlanningDraft,
                AndroidUiTestScreen.RouteLocationPicker,
            )
            // The session manager comes from the container even in ui-test mode, unlike everything
            // below it.
            val authSessionManager = container.authSessionManager
            val authRepository = if (isUiTest) null else container.authRepository
            val appDocumentRepository = if (isUiTest) null else container.appDocumentRepository
            val appRuntimeConfigRepository = if (isUiTest) null else container.appRuntimeConfigRepository
            val contentRepository = if (isUiTest) null else container.contentRepository
            val homeRepository = if (isUiTest) null else container.homeRepository
            val profileRepository = if (isUiTest) null else container.profileRepository
            val profileWarmupCoordinator = if (isUiTest) null else container.profileWarmupCoordinator
            val membershipRepository = if (isUiTest) null else container.membershipRepository
            val messageRepository = if (isUiTest) null else container.messageRepository
            val orderRepository = if (isUiTest) null else container.orderRepository
            val paylinkRepository = if (isUiTest) null else container.paymentRepository
            val regionRepository = if (isUiTest) null else container.regionRepository
            val routeRepository = if (isUiTest) null else container.routeRepository
            val feedbackRepository = if (isUiTest) null else container.feedbackRepository
            val safetyRepository = if (isUiTest) null else container.safetyRepository
            val tripRepository = if (isUiTest) null else container.tripRepository
            val guideRepository = if (isUiTest) null else container.guideRepository
            val imRepository = if (isUiTest) null else container.imRepository
            // UiTest 不暴露更新业务仓库。
            val appUpdateRepository = if (isUiTest) null else container.appUpdateRepository
            val appUpdateDownloader = if (isUiTest) null else container.appUpdateDownloader
            val appUpdateInstaller = if (isUiTest) null else container.appUpdateInstaller
            // The fake check must come first, because every fake-map case is also a ui-test case.
            // Other ui-test screens get no map service at all.
            val tiandituWebService = when {
                shouldUseFakeTianditu -> AndroidUiTestTiandituWebService
                isUiTest -> null
                else -> container.tiandituWebService
            }
            TriptzApp(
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
                paylinkRepository = paylinkRepository,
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
                routeMapPlaceService = if (isUiTest) null else container.routeMapPlaceService,
                routeMapRuntimeConfig = if (shouldUseFakeTianditu) {
                    // This fixed config pairs with the fake web service. Every other launch passes
                    // null here.
                    RouteMapRuntimeConfig(
                        provider = "tianditu",
                        enabled = true,
                        apiKey = "ui-test-key",
                    )
                } else {
                    null
                },
                imSessionProvider = if (isUiTest) null else container.imRealtimeSessionFactory,
                umengSdkManager = if (isUiTest) null else container.umengSdkManager,
                privacyConsentStore = if (isUiTest) null else container.privacyConsentStore,
                routeMapCurrentLocationStore = if (isUiTest) null else container.routeMapCurrentLocationStore,
                showLaunchSplash = !isUiTest,
                launchIntent = latestIntent,
                androidUiTestLaunchOptions = uiTestOptions,
            )
        }
    }

    /**
     * setIntent keeps getIntent returning the newest intent. Updating latestIntent recomposes the
     * UI with the options parsed from it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        latestIntent = intent
    }
}
