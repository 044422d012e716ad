/*
 * Shows a route map in a locked-down WebView that loads a bundled page from the app's asset domain
 * and talks to it only through a web message listener. TianDiTuRouteMap reads privacy consent
 * again on each resume and on each store change. TianDiTuRouteMapContent checks consent, runtime
 * config, WebView support and payload validity in turn, and shows an unavailable state at the
 * first check that fails. TianDiTuRouteMapActive keeps one TiandituWebViewSession per generation
 * number, tracks Loading, Ready and Failure with a timeout, and replays the render input and
 * camera moves once the page is ready. createRouteMapWebView builds the view, wires the client and
 * listener, and loads the page only once the view has a nonzero size.
 */
package com.talnovik.triptz.ui.map.tianditu

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.core.map.external.ExternalMapIntentLauncher
import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapLauncher
import com.talnovik.triptz.core.map.external.ExternalMapProvider
import com.talnovik.triptz.core.map.external.ExternalMapUri
import com.talnovik.triptz.core.umeng.AndroidPrivacyConsentStore
import com.talnovik.triptz.core.umeng.PrivacyConsentStore
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.normalizedForAndroid
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.map.LocalRouteMapRuntimeConfig
import com.talnovik.triptz.ui.map.RouteMapBounds
import com.talnovik.triptz.ui.map.RouteMapCameraIdle
import com.talnovik.triptz.ui.map.RouteMapCameraSource
import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapMode
import com.talnovik.triptz.ui.map.RouteMapPoint
import com.talnovik.triptz.ui.map.RouteMapUnavailableState
import com.talnovik.triptz.ui.map.RouteMapViewportInsets
import com.talnovik.triptz.ui.map.RouteMapViewportInsetsDp
import com.talnovik.triptz.ui.map.quantizeRouteMapViewportInsets
import kotlinx.coroutines.delay
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicLong

/**
 * Semantics keys that expose the inputs the map was given, so tests can read them whichever state
 * is shown; with no focus point the reference falls back to Unknown and both coordinates to NaN.
 */
val TianDiTuRouteMapInputMarkerCountKey = SemanticsPropertyKey<Int>("TianDiTuRouteMapInputMarkerCount")
val TianDiTuRouteMapInputRoutePointCountKey = SemanticsPropertyKey<Int>("TianDiTuRouteMapInputRoutePointCount")
val TianDiTuRouteMapInputFocusReferenceKey = SemanticsPropertyKey<String>("TianDiTuRouteMapInputFocusReference")
val TianDiTuRouteMapInputFocusLongitudeKey = SemanticsPropertyKey<Double>("TianDiTuRouteMapInputFocusLongitude")
val TianDiTuRouteMapInputFocusLatitudeKey = SemanticsPropertyKey<Double>("TianDiTuRouteMapInputFocusLatitude")

/** Provider-owned TianDiTu renderer for stable route-map markers and routePoints polyline. */
@Composable
fun TianDiTuRouteMap(
    markers: List<RouteMapMarker>,
    modifier: Modifier = Modifier,
    routePoints: List<RouteMapPoint> = markers.map { it.point },
    focusPoint: RouteMapPoint? = null,
    initialCenter: RouteCoordinate? = null,
    fallbackCenter: RouteCoordinate? = null,
    fallbackPoint: RouteMapPoint? = null,
    cameraRequestToken: Int = 0,
    insets: RouteMapViewportInsets = RouteMapViewportInsets(),
    mode: RouteMapMode = RouteMapMode.Preview,
    onPointSelected: ((RouteMapPoint) -> Unit)? = null,
    onCameraIdle: ((RouteMapCameraIdle) -> Unit)? = null,
    onCommand: ((String, RouteMapPoint) -> Unit)? = null,
    externalMapUris: List<ExternalMapUri> = emptyList(),
    onExternalLaunch: ((ExternalMapLaunchResult) -> Unit)? = null,
    unavailableTitle: String = "路线地图暂不可用",
    unavailableDescription: String = "请稍后重试。",
    consentStore: PrivacyConsentStore? = null,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val appContext = context.applicationContext
    // The caller's store is used when given; otherwise one is built on the application context,
    // and it is rebuilt only when either key changes.
    val resolvedConsentStore = remember(appContext, consentStore) {
        consentStore ?: AndroidPrivacyConsentStore(appContext)
    }
    // Both the lifecycle observer and the store callback post through this handler, so every
    // increment runs on the main looper whatever thread the store notifies on.
    val mainHandler = remember(resolvedConsentStore) { Handler(Looper.getMainLooper()) }
    // The counter carries no meaning of its own; each bump only forces this composable to
    // recompose and call hasConsent() again.
    val consentRevision = remember(resolvedConsentStore) { mutableIntStateOf(0) }
    DisposableEffect(lifecycleOwner, resolvedConsentStore) {
        // Runnables that were posted before disposal can still run afterwards; this flag turns
        // them into no-ops once onDispose has cleared it.
        var active = true
        val refreshConsent = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                mainHandler.post {
                    if (active) consentRevision.intValue += 1
                }
            }
        }
        // observeChanges returns an unsubscribe function, which onDispose calls.
        val subscription = resolvedConsentStore.observeChanges {
            mainHandler.post {
                if (active) consentRevision.intValue += 1
            }
        }
        lifecycleOwner.lifecycle.addObserver(refreshConsent)
        onDispose {
            active = false
            subscription()
            lifecycleOwner.lifecycle.removeObserver(refreshConsent)
            // The handler belongs to this store's remember slot, so clearing all its callbacks
            // only drops pending consent bumps from this effect.
            mainHandler.removeCallbacksAndMessages(null)
        }
    }
    // Reading the value makes the counter a dependency of this composition, so each increment from
    // resume or a store change reruns the hasConsent() call below.
    consentRevision.intValue
    val hasConsent = resolvedConsentStore.hasConsent()
    TianDiTuRouteMapContent(
        markers = markers,
        routePoints = routePoints,
        focusPoint = focusPoint,
        initialCenter = initialCenter,
        fallbackCenter = fallbackCenter,
        fallbackPoint = fallbackPoint,
        cameraRequestToken = cameraRequestToken,
        viewportInsets = insets,
        mode = mode,
        onPointSelected = onPointSelected,
        onCameraIdle = onCameraIdle,
        onCommand = onCommand,
        externalMapUris = externalMapUris,
        onExternalLaunch = onExternalLaunch,
        runtimeConfig = LocalRouteMapRuntimeConfig.current.normalizedForAndroid(),
        hasConsent = hasConsent,
        webViewSupported = hasConsent &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER),
        unavailableTitle = unavailableTitle,
        unavailableDescription = unavailableDescription,
        modifier = modifier,
    )
}

/**
 * Runs its checks in a fixed order and returns at the first failure: consent, then config
 * (enabled, provider exactly "tianditu", non-blank key), then WebView support, then payload
 * validation. Only when all pass does it hand the validated payload to TianDiTuRouteMapActive.
 * webViewFactory and tiandituResourceOverride let callers swap in their own WebView and resource
 * responses.
 */
@Composable
fun TianDiTuRouteMapContent(
    markers: List<RouteMapMarker>,
    routePoints: List<RouteMapPoint>,
    focusPoint: RouteMapPoint?,
    initialCenter: RouteCoordinate? = null,
    fallbackCenter: RouteCoordinate? = null,
    fallbackPoint: RouteMapPoint? = null,
    cameraRequestToken: Int = 0,
    viewportInsets: RouteMapViewportInsets,
    mode: RouteMapMode,
    onPointSelected: ((RouteMapPoint) -> Unit)?,
    onCameraIdle: ((RouteMapCameraIdle) -> Unit)?,
    onCommand: ((String, RouteMapPoint) -> Unit)? = null,
    externalMapUris: List<ExternalMapUri> = emptyList(),
    onExternalLaunch: ((ExternalMapLaunchResult) -> Unit)? = null,
    runtimeConfig: RouteMapRuntimeConfig,
    hasConsent: Boolean,
    webViewSupported: Boolean,
    unavailableTitle: String,
    unavailableDescription: String,
    modifier: Modifier = Modifier,
    webViewFactory: (Context) -> WebView = ::WebView,
    tiandituResourceOverride: ((WebResourceRequest) -> WebResourceResponse)? = null,
) {
    // The semantics go on the shared modifier before any check, so every branch, unavailable or
    // active, reports the same input counts and focus values.
    val inputSemanticsModifier = modifier.semantics {
        this[TianDiTuRouteMapInputMarkerCountKey] = markers.size
        this[TianDiTuRouteMapInputRoutePointCountKey] = routePoints.size
        this[TianDiTuRouteMapInputFocusReferenceKey] =
            focusPoint?.coordinateReference?.wireValue ?: RouteCoordinateReference.Unknown.wireValue
        this[TianDiTuRouteMapInputFocusLongitudeKey] =
            focusPoint?.longitude ?: Double.NaN
        this[TianDiTuRouteMapInputFocusLatitudeKey] =
            focusPoint?.latitude ?: Double.NaN
    }
    if (!hasConsent) {
        // isRecoverable = false hides the illustration, which sets the missing-consent screen
        // apart from the other unavailable states.
        RouteMapUnavailable(
            title = "同意隐私政策后可使用路线地图",
            description = "当前未加载地图页面，也不会发送路线或位置数据。",
            modifier = inputSemanticsModifier,
            testTag = "tianditu-route-map-consent-required",
            isRecoverable = false,
        )
        return
    }
    // Normalizes the config again, so the checks below hold even when a caller passes an
    // unnormalized config straight to this function.
    val normalizedConfig = runtimeConfig.normalizedForAndroid()
    val apiKey = normalizedConfig.apiKey
    if (
        !normalizedConfig.enabled ||
        normalizedConfig.provider != "tianditu" ||
        apiKey.isNullOrBlank()
    ) {
        RouteMapUnavailable(
            title = unavailableTitle,
            description = unavailableDescription,
            modifier = inputSemanticsModifier,
            testTag = "tianditu-route-map-unavailable",
        )
        return
    }
    if (!webViewSupported) {
        RouteMapUnavailable(
            title = "当前 WebView 版本不支持安全地图通信",
            description = "请更新 Android System WebView 后重试。",
            modifier = inputSemanticsModifier,
            testTag = "tianditu-route-map-unsupported",
        )
        return
    }
    // Validation reruns only when markers, routePoints or focusPoint change; its result is either
    // Ready, carrying the cleaned markers, polyline and focus, or Rejected with a message.
    val payloadPreparation = remember(markers, routePoints, focusPoint) {
        prepareTiandituRouteMapPayload(markers, routePoints, focusPoint)
    }
    val readyPayload = payloadPreparation as? RouteMapPayloadPreparation.Ready ?: run {
        // Any result that is not Ready is cast to Rejected, and its message becomes the
        // description of the unavailable state.
        payloadPreparation as RouteMapPayloadPreparation.Rejected
        RouteMapUnavailable(
            title = "路线坐标暂不能在天地图中显示",
            description = payloadPreparation.message,
            modifier = inputSemanticsModifier,
            testTag = "tianditu-route-map-invalid-payload",
        )
        return
    }
    // The starting camera comes from the validated focus, markers and polyline; initialCenter,
    // fallbackCenter and fallbackPoint are passed in as the focus location, current location and
    // region center.
    val initialViewport = remember(readyPayload, initialCenter, fallbackCenter, fallbackPoint) {
        resolveRouteMapInitialViewport(
            focusPoint = readyPayload.focusPoint,
            focusLocation = initialCenter,
            markers = readyPayload.markers,
            routePoints = readyPayload.polyline,
            currentLocation = fallbackCenter,
            regionCenter = fallbackPoint,
        )
    }
    TianDiTuRouteMapActive(
        markers = readyPayload.markers,
        polyline = readyPayload.polyline,
        focusPoint = readyPayload.focusPoint,
        viewport = initialViewport,
        cameraRequestToken = cameraRequestToken,
        insets = viewportInsets,
        mode = mode,
        apiKey = apiKey,
        onPointSelected = onPointSelected,
        onCameraIdle = onCameraIdle,
        onCommand = onCommand,
        externalMapUris = externalMapUris,
        onExternalLaunch = onExternalLaunch,
        modifier = inputSemanticsModifier,
        webViewFactory = webViewFactory,
        tiandituResourceOverride = tiandituResourceOverride,
    )
}

/**
 * Owns the live map session. The generation number keys the session, the UI state, the sent
 * viewport and the handled camera token, so changing the key, retrying or changing the allowed map
 * links tears everything down and starts a new WebView. Callbacks go through updated-state
 * holders, so a session built once still calls the newest lambdas. Rendering waits for Ready, and
 * a Loading state that lasts past the timeout becomes Failure, which disposes the session.
 */
@Composable
private fun TianDiTuRouteMapActive(
    markers: List<RouteMapMarker>,
    polyline: List<RouteMapPoint>,
    focusPoint: RouteMapPoint?,
    viewport: RouteMapInitialViewport,
    cameraRequestToken: Int,
    insets: RouteMapViewportInsets,
    mode: RouteMapMode,
    apiKey: String,
    onPointSelected: ((RouteMapPoint) -> Unit)?,
    onCameraIdle: ((RouteMapCameraIdle) -> Unit)?,
    onCommand: ((String, RouteMapPoint) -> Unit)?,
    externalMapUris: List<ExternalMapUri>,
    onExternalLaunch: ((ExternalMapLaunchResult) -> Unit)?,
    modifier: Modifier,
    webViewFactory: (Context) -> WebView,
    tiandituResourceOverride: ((WebResourceRequest) -> WebResourceResponse)?,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = LocalDensity.current.density
    val appContext = context.applicationContext
    val externalMapLauncher = remember(appContext) { ExternalMapIntentLauncher(appContext) }
    // The installed-provider list is queried again only when the launcher or the requested URIs
    // change, not on every recomposition.
    val installedExternalMapProviders = remember(
        externalMapLauncher,
        externalMapUris,
    ) {
        externalMapLauncher.installedProviders()
    }
    val installedExternalMapProviderNames =
        installedExternalMapProviders.map(ExternalMapProvider::wireName)
    // URIs whose provider is not installed are dropped before they reach the page, and the
    // filtered list is also a generation key.
    val allowedExternalMapUris = externalMapUris
        .filter { it.provider in installedExternalMapProviders }
    // The session is created once per generation, so it reads these holders at call time to reach
    // the lambdas from the latest composition.
    val currentOnPointSelected = rememberUpdatedState(onPointSelected)
    val currentOnCameraIdle = rememberUpdatedState(onCameraIdle)
    val currentOnCommand = rememberUpdatedState(onCommand)
    val currentOnExternalLaunch = rememberUpdatedState(onExternalLaunch)
    // Insets are quantized against the screen density before conversion, and this quantized value
    // is also a key of the render effect, so any change to it posts a render.
    val protocolInsets = quantizeRouteMapViewportInsets(insets, density).toProtocolInsets()
    // postRender reads this holder when it runs, so it sends the newest markers, polyline, focus
    // and insets, not the values captured when the effect started.
    val latestRenderState = rememberUpdatedState(
        RouteMapRenderInput(
            markers = markers,
            routePoints = polyline,
            focusPoint = focusPoint,
            viewportInsetsDp = protocolInsets,
        ),
    )
    // The message listener reaches this through a lambda that is evaluated each time it handles a
    // message, so the initialize payload carries the current mode, key, viewport and map
    // capabilities.
    val latestWebViewInitialization = rememberUpdatedState(RouteMapInitialization(
        viewport = viewport,
        payload = TiandituInitializePayload(
            mode = mode.wireValue,
            apiKey = apiKey,
            center = viewport.center.toProtocolInitialCameraCenter(),
            zoom = viewport.zoom,
            viewportInsetsDp = protocolInsets,
            installedMapCapabilities = installedExternalMapProviderNames,
            externalMapUris = allowedExternalMapUris.map(ExternalMapUri::value),
        ),
    ))
    // The retry count starts again at zero whenever the API key changes.
    var retryCount by remember(apiKey) { mutableIntStateOf(0) }
    // Each new generation comes from the shared counter, so the number is unique within the
    // process and the remember blocks keyed on it all reset together.
    val routeMapGeneration = remember(
        apiKey,
        retryCount,
        allowedExternalMapUris,
    ) { nextRouteMapSessionGeneration() }
    // Holds the last viewport sent to the page: null until the session reports that initialization
    // was sent, and updated after each render.
    val initializedViewport = remember(routeMapGeneration) {
        mutableStateOf<RouteMapInitialViewport?>(null)
    }
    // Zero means no camera request has been handled in this session; any positive token that
    // differs from the stored one counts as a new request.
    var handledCameraRequestToken by remember(routeMapGeneration) {
        mutableIntStateOf(0)
    }
    var state by remember(routeMapGeneration) {
        mutableStateOf<TiandituRouteMapUiState>(TiandituRouteMapUiState.Loading)
    }
    // The session reports back through these callbacks: initialization sent, ready, map click,
    // camera idle, camera command, external-map result, and failure with a message.
    val session = remember(routeMapGeneration) {
        TiandituWebViewSession(
            generation = routeMapGeneration,
            onInitializationSent = { initializedViewport.value = it },
            onReady = { state = TiandituRouteMapUiState.Ready },
            onMapClick = { currentOnPointSelected.value?.invoke(it) },
            onCameraIdle = { currentOnCameraIdle.value?.invoke(it) },
            onCameraCommandIssued = { commandId, point -> currentOnCommand.value?.invoke(commandId, point) },
            onExternalMapResult = { currentOnExternalLaunch.value?.invoke(it) },
            onFailure = { message ->
                state = TiandituRouteMapUiState.Failure(message = message)
            },
        )
    }
    DisposableEffect(session, lifecycleOwner) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                // Resume and pause go to whichever WebView is attached, if any; on destroy the
                // session is disposed, and leaving composition disposes it as well.
                Lifecycle.Event.ON_RESUME -> session.webView?.onResume()
                Lifecycle.Event.ON_PAUSE -> session.webView?.onPause()
                Lifecycle.Event.ON_DESTROY -> session.dispose()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            session.dispose()
        }
    }
    val currentState = state
    // currentState is a key, so each state change restarts the effect. Example: Ready arrives
    // after 3 s, the pending 15 s delay is cancelled, and the new run sees Ready and does nothing.
    // If Loading lasts all 15 s, it becomes Failure, and the rerun under that state disposes the
    // session.
    LaunchedEffect(session, currentState) {
        if (state is TiandituRouteMapUiState.Loading) {
            delay(RouteMapReadyTimeoutMillis)
            if (state is TiandituRouteMapUiState.Loading) {
                state = TiandituRouteMapUiState.Failure(
                    message = "地图页面响应超时，请重试。",
                )
            }
        }
        if (state is TiandituRouteMapUiState.Failure) session.dispose()
    }
    // Once the page is ready, replays the latest render input; an unhandled
    // camera request token moves the camera to the initial viewport.
    LaunchedEffect(
        session,
        state,
        markers,
        polyline,
        focusPoint,
        protocolInsets,
        viewport,
        cameraRequestToken,
    ) {
        if (state != TiandituRouteMapUiState.Ready) return@LaunchedEffect
        // Example: the stored token is 2. A token of 2 again, or 0, is not explicit. A token of 3
        // is explicit, moves the camera to viewport, and is stored at the end of this run.
        val explicitCamera = cameraRequestToken > 0 &&
            cameraRequestToken != handledCameraRequestToken
        session.postRender(
            input = latestRenderState.value,
            cameraViewport = if (explicitCamera) {
                viewport
            } else {
                // Without an explicit request, the helper compares the viewport last sent with the
                // new one and decides what camera move, if any, goes with the render.
                val current = initializedViewport.value
                routeMapPendingCameraViewport(current, viewport)
            },
        )
        // Records the viewport as sent, so the next run compares against what the page was last
        // given.
        initializedViewport.value = viewport
        if (explicitCamera) handledCameraRequestToken = cameraRequestToken
    }
    Box(
        modifier = modifier.background(Color(0xFFF4F7FB)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The WebView is only in the tree during Loading or Ready; Failure removes it, and a retry
        // creates a new generation.
        if (state == TiandituRouteMapUiState.Loading || state == TiandituRouteMapUiState.Ready) {
            // Keying the AndroidView on the generation makes its factory run again, building a
            // fresh WebView for each new session instead of reusing the old view.
            key(routeMapGeneration) {
                AndroidView(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("tianditu-route-map-webview"),
                    factory = { viewContext ->
                        createRouteMapWebView(
                            context = viewContext,
                            session = session,
                            initialization = { latestWebViewInitialization.value },
                            externalMapLauncher = externalMapLauncher,
                            webViewFactory = webViewFactory,
                            tiandituResourceOverride = tiandituResourceOverride,
                        )
                    },
                )
            }
        }
        when (state) {
            TiandituRouteMapUiState.Loading -> RouteMapStatusOverlay(
                text = "正在加载天地图…",
                modifier = Modifier.testTag("tianditu-route-map-loading"),
            )

            TiandituRouteMapUiState.Ready -> Unit
            is TiandituRouteMapUiState.Failure -> RouteMapFailureOverlay(
                message = (state as TiandituRouteMapUiState.Failure).message,
                canRetry = routeMapCanRetry(retryCount),
                onRetry = { retryCount += 1 },
            )
        }
    }
}

/**
 * The order matters. The view is attached to the session before the listener is installed, because
 * the listener and the layout callback compare session.webView against the view. The page is
 * loaded only after the listener has been installed, and only once the view has a nonzero size, so
 * the first messages from the page can be received. An early return after a failure leaves the
 * page unloaded.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun createRouteMapWebView(
    context: Context,
    session: TiandituWebViewSession,
    initialization: () -> RouteMapInitialization,
    externalMapLauncher: ExternalMapLauncher,
    webViewFactory: (Context) -> WebView,
    tiandituResourceOverride: ((WebResourceRequest) -> WebResourceResponse)?,
): WebView {
    // Serves the app's assets under /assets/ on this host over https only, since
    // setHttpAllowed(false) disables plain http.
    val assetLoader = WebViewAssetLoader.Builder()
        .setDomain("appassets.androidplatform.net")
        .setHttpAllowed(false)
        .addPathHandler(
            "/assets/",
            WebViewAssetLoader.AssetsPathHandler(context.applicationContext),
        )
        .build()
    val assetWebView = webViewFactory(context)
    session.attach(assetWebView)
    assetWebView.hardenRouteMapWebView()
    assetWebView.webViewClient = RouteMapWebViewClient(
        assetLoader = assetLoader,
        callbacks = session,
        externalMapLauncher = externalMapLauncher,
        tiandituResourceOverride = tiandituResourceOverride,
    )
    // Without listener support, the session is failed and the view is returned without ever
    // loading the page.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        session.fail("当前 WebView 无法建立安全地图通信。")
        return assetWebView
    }
    runCatching {
        // Only this origin may post to the bridge. The checks run first on the callback and again
        // after posting to the view's thread, where the view must still be the session's current
        // WebView. This drops messages from a view that a newer session has replaced.
        WebViewCompat.addWebMessageListener(
            assetWebView,
            RouteMapBridgeName,
            setOf("https://appassets.androidplatform.net"),
        ) { view, message, sourceOrigin, isMainFrame, replyProxy ->
            val senderOrigin = sourceOrigin.toString()
            if (
                isMainFrame &&
                isExactRouteMapSourceOrigin(senderOrigin) &&
                isExactRouteMapDocument(view.url)
            ) {
                view.post {
                    if (
                        session.webView === view &&
                        isMainFrame &&
                        isExactRouteMapSourceOrigin(senderOrigin) &&
                        isExactRouteMapDocument(view.url)
                    ) {
                        session.handleMessage(
                            message = message,
                            reply = replyProxy,
                            initialization = initialization(),
                        )
                    }
                }
            }
        }
    }.onFailure {
        session.fail("当前 WebView 无法建立安全地图通信。")
        return assetWebView
    }
    session.markListenerInstalled()
    // A view that is already laid out with no pending layout loads at once; otherwise a one-time
    // layout listener removes itself and loads on the first layout, provided the view is still the
    // session's current one.
    if (
        assetWebView.isLaidOut &&
        !assetWebView.isLayoutRequested
    ) {
        if (session.webView === assetWebView) {
            assetWebView.loadNativeAssetWhenRendererHasSize()
        }
    } else {
        assetWebView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
            ) {
                view.removeOnLayoutChangeListener(this)
                if (session.webView === view) (view as WebView).loadNativeAssetWhenRendererHasSize()
            }
        })
    }
    return assetWebView
}

/**
 * Turns on JavaScript and DOM storage, and turns off file and content access, file-URL cross
 * access, pop-up windows, geolocation, form saving, zoom and caching. Mixed content is blocked,
 * Safe Browsing is on, and this view refuses third-party cookies. A transparent background lets
 * the surrounding Box color show until the page paints.
 */
@SuppressLint("SetJavaScriptEnabled")
private fun WebView.hardenRouteMapWebView() {
    settings.apply {
        javaScriptEnabled = true; domStorageEnabled = true; databaseEnabled = false
        allowFileAccess = false; allowContentAccess = false
        allowFileAccessFromFileURLs = false; allowUniversalAccessFromFileURLs = false
        javaScriptCanOpenWindowsAutomatically = false; setSupportMultipleWindows(false)
        setGeolocationEnabled(false); saveFormData = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        cacheMode = WebSettings.LOAD_NO_CACHE; mediaPlaybackRequiresUserGesture = true
        builtInZoomControls = false; displayZoomControls = false
        setSupportZoom(false); safeBrowsingEnabled = true
    }
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
    setBackgroundColor(android.graphics.Color.TRANSPARENT)
}

/**
 * Builds an empty text/plain response with status 403 and reason "Blocked".
 */
internal fun blockedResponse(): WebResourceResponse =
    WebResourceResponse(
        "text/plain",
        "UTF-8",
        403,
        "Blocked",
        emptyMap(),
        ByteArrayInputStream(ByteArray(0)),
    )

private fun WebView.loadNativeAssetWhenRendererHasSize() {
    // Loads only when both dimensions are positive; with a zero width or height this call does
    // nothing.
    if (width > 0 && height > 0) {
        loadUrl("https://appassets.androidplatform.net/assets/route-map/index.html")
    }
}

private fun RouteMapPoint.toProtocolInitialCameraCenter(): TiandituInitialCameraCenter =
    TiandituInitialCameraCenter(
        longitude = longitude,
        latitude = latitude,
        coordinateReference = coordinateReference.wireValue,
    )

private fun RouteMapViewportInsetsDp.toProtocolInsets(): TiandituViewportInsetsDp =
    TiandituViewportInsetsDp(
        top = top,
        right = right,
        bottom = bottom,
        left = left,
    )

private fun RouteMapPoint.toProtocolPoint(): TiandituMapPoint =
    TiandituMapPoint(
        longitude = longitude,
        latitude = latitude,
        coordinateReference = coordinateReference.wireValue,
    )

/**
 * The reference string is turned back into the enum through fromWireValue.
 */
internal fun TiandituMapPoint.toRouteMapPoint(): RouteMapPoint =
    RouteMapPoint(
        longitude = longitude,
        latitude = latitude,
        coordinateReference = RouteCoordinateReference.fromWireValue(coordinateReference),
    )

internal fun TiandituMapCameraIdlePayload.toRouteMapCameraIdle(): RouteMapCameraIdle =
    RouteMapCameraIdle(
        center = center.toRouteMapPoint(),
        zoom = zoom,
        mapBound = RouteMapBounds(
            west = mapBound.west,
            south = mapBound.south,
            east = mapBound.east,
            north = mapBound.north,
            crossesAntimeridian = mapBound.crossesAntimeridian,
        ),
        source = when (source) {
            // Only the exact User wire value maps to User; every other string, including unknown
            // ones, becomes Programmatic.
            RouteMapCameraSource.User.wireValue -> RouteMapCameraSource.User
            else -> RouteMapCameraSource.Programmatic
        },
        cameraCommandId = cameraCommandId,
    )

/**
 * Seeded from the clock and kept at least 1, so generations differ from one process run to the
 * next.
 */
private val routeMapSessionCounter = AtomicLong(System.currentTimeMillis().coerceAtLeast(1))

/**
 * Seeded one million above the clock, so nonces start from a different value than session
 * generations.
 */
private val routeMapNonceCounter = AtomicLong((System.currentTimeMillis() + 1_000_000L).coerceAtLeast(1))

/** Returns the next session generation from a time-seeded counter, so it is never zero. */
private fun nextRouteMapSessionGeneration(): Long =
    routeMapSessionCounter.incrementAndGet()

/** Returns the next message nonce from a time-seeded counter. */
internal fun nextRouteMapNonce(): Long {
    return routeMapNonceCounter.incrementAndGet()
}

@Composable
private fun RouteMapUnavailable(
    title: String,
    description: String,
    modifier: Modifier,
    testTag: String,
    isRecoverable: Boolean = true,
) {
    // Fills the available space; isRecoverable decides whether the illustration is shown.
    RouteMapUnavailableState(
        title = title,
        description = description,
        modifier = modifier.fillMaxSize(),
        testTag = testTag,
        showIllustration = isRecoverable,
    )
}

@Composable
private fun RouteMapStatusOverlay(
    text: String,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies to the Text chip, while the outer Box always fills and centers
    // it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = text,
            modifier = modifier
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.94f))
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun RouteMapFailureOverlay(
    message: String,
    canRetry: Boolean,
    onRetry: () -> Unit,
) {
    // When canRetry is false, both the description and the missing action tell the user that no
    // further reload is offered.
    RouteMapUnavailableState(
        title = "路线地图暂不可用",
        description = if (canRetry) {
            "文字日程仍可查看，可重新加载地图。"
        } else {
            "地图重试仍未恢复，文字日程仍可查看和编辑。"
        },
        modifier = Modifier.fillMaxSize(),
        testTag = "tianditu-route-map-error",
        action = if (canRetry) TriptzPageStateAction("重试", onRetry) else null,
        actionTag = "tianditu-route-map-retry",
    )
}

private const val RouteMapMaximumRetryCount = 1
/**
 * Accepts only counts from 0 up to, but not including, the maximum; negative counts are rejected
 * as well.
 */
fun routeMapCanRetry(retryCount: Int): Boolean =
    retryCount in 0..<RouteMapMaximumRetryCount
/**
 * How long the page may stay in Loading before the state turns into a timeout Failure.
 */
private const val RouteMapReadyTimeoutMillis = 15_000L
/**
 * The JavaScript object name under which the message listener is exposed to the page.
 */
private const val RouteMapBridgeName = "triptzRouteMap"
