/*
 * Shows a route map in a Compose screen by hosting a MapLibre page inside a WebView, with a
 * fallback state for each reason the map cannot run. MapLibreRouteMap reads privacy consent,
 * re-reading it on resume and on store changes, and passes it with the runtime config to
 * MapLibreRouteMapContent. That function checks, in order, consent, web message support, the
 * resolved initialization, the content security policy and the prepared render input. It returns
 * an unavailable screen at the first check that fails. MapLibreRouteMapActive then runs one
 * session per generation, with its own loading, ready and failure states, a ready timeout and one
 * user retry, and createMapLibreWebView builds, configures and loads the WebView for that session.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.talnovik.triptz.core.map.RouteCoordinate
import com.talnovik.triptz.core.map.RouteCoordinateReference
import com.talnovik.triptz.core.umeng.AndroidPrivacyConsentStore
import com.talnovik.triptz.core.umeng.PrivacyConsentStore
import com.talnovik.triptz.feature.config.MapLibreRouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.RouteMapRuntimeConfig
import com.talnovik.triptz.feature.config.normalizedForAndroid
import com.talnovik.triptz.ui.brand.TriptzPageStateAction
import com.talnovik.triptz.ui.map.LocalRouteMapRuntimeConfig
import com.talnovik.triptz.ui.map.RouteMapCameraIdle
import com.talnovik.triptz.ui.map.RouteMapMarker
import com.talnovik.triptz.ui.map.RouteMapMode
import com.talnovik.triptz.ui.map.RouteMapPoint
import com.talnovik.triptz.ui.map.RouteMapUnavailableState
import com.talnovik.triptz.ui.map.RouteMapViewportInsets
import com.talnovik.triptz.ui.map.quantizeRouteMapViewportInsets
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/**
 * Name of the JavaScript object that the web message listener installs in the page; the page must
 * post messages through this name to reach the session.
 */
private const val MapLibreBridgeName = "triptzMapLibreRouteMap"
/**
 * With a value of 1, the failure overlay offers a retry only while retryCount is 0. After one
 * retry, a further failure shows no button and calls the caller's onRetry.
 */
private const val MapLibreMaximumRetryCount = 1
/**
 * Default for readyTimeoutMillis, the time one generation may stay in Loading before the session
 * is failed.
 */
private const val MapLibreReadyTimeoutMillis = 30_000L

/**
 * 仅在 debug 构建时返回 candidate，否则返回 null。
 */
internal fun <T> debugOnlyMapLibreRouteMapTestOverride(
    isDebugBuild: Boolean,
    candidate: T?,
): T? = if (isDebugBuild) candidate else null

/**
 * Static composition local that is null by default, so code reading it gets no override unless a
 * provider supplies one.
 */
internal val LocalMapLibreRouteMapTestOverride: ProvidableCompositionLocal<MapLibreRouteMapTestOverride?> =
    staticCompositionLocalOf { null }

/**
 * Public entry point. It resolves the consent store, keeps a counter that forces a fresh consent
 * read, builds the legal-link opener and forwards everything to MapLibreRouteMapContent. When
 * routePoints is not passed, it defaults to the points of the markers in their order.
 */
@Composable
fun MapLibreRouteMap(
    markers: List<RouteMapMarker>,
    modifier: Modifier = Modifier,
    routePoints: List<RouteMapPoint> = markers.map(RouteMapMarker::point),
    highlightedPoint: RouteMapPoint? = null,
    startCoordinate: RouteCoordinate? = null,
    endCoordinate: RouteCoordinate? = null,
    focusPoint: RouteMapPoint? = null,
    selectedIndex: Int = 0,
    insets: RouteMapViewportInsets = RouteMapViewportInsets(),
    mode: RouteMapMode = RouteMapMode.Preview,
    onPointSelected: ((RouteMapPoint) -> Unit)? = null,
    onCameraIdle: ((RouteMapCameraIdle) -> Unit)? = null,
    onMarkerTap: ((String, RouteMapPoint) -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    store: PrivacyConsentStore? = null,
    unavailableTitle: String = "矢量路线地图暂不可用",
    unavailableDescription: String = "已保留天地图回退，请稍后重试。",
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val testOverride = debugOnlyMapLibreRouteMapTestOverride<MapLibreRouteMapTestOverride>(
        isDebugBuild = false,
        candidate = null,
    )
    // Remembered per application context and store argument. When the caller passes no store, one
    // is built on the application context rather than on the current Activity context.
    val resolvedStore = remember(context.applicationContext, store) {
        store ?: AndroidPrivacyConsentStore(context.applicationContext)
    }
    // Main-looper handler, so the refresh counter is always changed on the main thread whatever
    // thread the store's change callback runs on.
    val uiHandler = remember(resolvedStore) { Handler(Looper.getMainLooper()) }
    // Holds no data of its own; each increment only invalidates this composition so hasConsent is
    // read again. It resets to 0 when the store changes.
    var consentRefresh by remember(resolvedStore) { mutableIntStateOf(0) }
    DisposableEffect(lifecycleOwner, resolvedStore) {
        // Cleared in onDispose, so a refresh that was posted before disposal but runs after it
        // does not touch the state.
        var active = true
        fun refreshOnMainThread() {
            uiHandler.post {
                if (active) consentRefresh += 1
            }
        }
        // Every ON_RESUME forces a consent re-read, so a value changed while this screen was not
        // resumed is picked up on return.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refreshOnMainThread()
        }
        // observeChanges returns an unsubscribe function, which onDispose calls.
        val stopObserving = resolvedStore.observeChanges { refreshOnMainThread() }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The flag is cleared first and pending handler messages are removed last, so no queued
        // refresh can run against a disposed effect.
        onDispose {
            active = false
            stopObserving()
            lifecycleOwner.lifecycle.removeObserver(observer)
            uiHandler.removeCallbacksAndMessages(null)
        }
    }
    // 读取刷新计数，使授权变化后重新合成并重新读取 hasConsent。
    consentRefresh
    // Read on every recomposition and never cached, so the value tracks the store each time
    // consentRefresh changes.
    val storedPrivacyConsent = resolvedStore.hasConsent()
    // Keyed on the consent value. It runs on first composition and on each change, and clears the
    // shared OpenFreeMap cache whenever consent is false, for example after consent is withdrawn.
    LaunchedEffect(storedPrivacyConsent) {
        if (!storedPrivacyConsent) {
            OpenFreeMapResourceCacheRegistry.clear()
        }
    }
    // The provided config is normalized here, before any initialization is resolved from it.
    val runtimeConfig = LocalRouteMapRuntimeConfig.current.normalizedForAndroid()
    val effectiveHasConsent = testOverride?.hasPrivacyConsent ?: storedPrivacyConsent
    // Without consent this is false even when the WebView supports the feature. The consent gate
    // in MapLibreRouteMapContent is checked first, so the consent-required state is what appears.
    val webMessageSupported = testOverride?.webMessageSupported
        ?: (storedPrivacyConsent && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
    val sourceMode = testOverride?.sourceMode
        ?: MapLibreInitializationMode.Production
    val initializationSource = testOverride?.initializationSource
    val webViewFactory = testOverride?.webViewFactory
        ?: { webViewContext: Context -> WebView(webViewContext) }
    val gatewayResourceOverride = testOverride?.gatewayResourceOverride
    val onReadyEvidence = testOverride?.onReadyEvidence
    val onFailureEvidence = testOverride?.onFailureEvidence
    val openFreeMapTransportOverride = testOverride?.openFreeMapTransportOverrideForTest
    // 在系统浏览器中打开法律链接；打开失败时静默忽略。
    val openLegalUrl = remember(context) {
        { url: String ->
            val legalIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(url),
            ).apply { addCategory(Intent.CATEGORY_BROWSABLE) }
            // runCatching swallows any failure to start the activity, for example when no app can
            // handle the browsable VIEW intent.
            runCatching { context.startActivity(legalIntent) }
            Unit
        }
    }
    // Passes every input unchanged except the derived consent, feature, source-mode, factory and
    // legal-link values.
    MapLibreRouteMapContent(
        markers = markers,
        routePoints = routePoints,
        highlightedPoint = highlightedPoint,
        startCoordinate = startCoordinate,
        endCoordinate = endCoordinate,
        focusPoint = focusPoint,
        selectedIndex = selectedIndex,
        insets = insets,
        mode = mode,
        onPointSelected = onPointSelected,
        onCameraIdle = onCameraIdle,
        onMarkerTap = onMarkerTap,
        onRetry = onRetry,
        runtimeConfig = runtimeConfig,
        hasPrivacyConsent = effectiveHasConsent,
        webMessageSupported = webMessageSupported,
        sourceMode = sourceMode,
        initializationSource = initializationSource,
        unavailableTitle = unavailableTitle,
        unavailableDescription = unavailableDescription,
        modifier = modifier,
        webViewFactory = webViewFactory,
        gatewayResourceOverride = gatewayResourceOverride,
        onReadyEvidence = onReadyEvidence,
        onFailureEvidence = onFailureEvidence,
        onOpenLegalUrl = openLegalUrl,
        openFreeMapTransportOverride = openFreeMapTransportOverride,
    )
}

/**
 * Compose 渲染入口。外跳仅通过可选的 [onOpenLegalUrl] 注入（默认 no-op）。
 */
@Composable
internal fun MapLibreRouteMapContent(
    markers: List<RouteMapMarker> = emptyList(),
    routePoints: List<RouteMapPoint> = emptyList(),
    highlightedPoint: RouteMapPoint? = null,
    startCoordinate: RouteCoordinate? = null,
    endCoordinate: RouteCoordinate? = null,
    focusPoint: RouteMapPoint? = null,
    selectedIndex: Int = 0,
    insets: RouteMapViewportInsets = RouteMapViewportInsets(),
    mode: RouteMapMode = RouteMapMode.Preview,
    onPointSelected: ((RouteMapPoint) -> Unit)? = null,
    onCameraIdle: ((RouteMapCameraIdle) -> Unit)? = null,
    onMarkerTap: ((String, RouteMapPoint) -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    runtimeConfig: RouteMapRuntimeConfig,
    hasPrivacyConsent: Boolean,
    webMessageSupported: Boolean,
    sourceMode: MapLibreInitializationMode,
    initializationSource: MapLibreInitializationSource? = null,
    unavailableTitle: String,
    unavailableDescription: String,
    modifier: Modifier = Modifier,
    webViewFactory: (Context) -> WebView = ::WebView,
    gatewayResourceOverride: ((WebResourceRequest) -> WebResourceResponse)? = null,
    onReadyEvidence: ((MapLibreProtocolEvent.Ready) -> Unit)? = null,
    onFailureEvidence: ((String) -> Unit)? = null,
    onOpenLegalUrl: (String) -> Unit = {},
    /** 测试时代替 WebView 报告的 WebGL2 支持情况。 */
    webGl2SupportedOverrideForTest: Boolean? = null,
    /** OpenFreeMap 资源被拦截时的测试回调。 */
    onOpenFreeMapResourceIntercepted: ((String) -> Unit)? = null,
    /** OpenFreeMap 传输层测试注入；非 null 时不使用共享缓存。 */
    openFreeMapTransportOverride: (() -> OpenFreeMapHttpTransport)? = null,
    readyTimeoutMillis: Long = MapLibreReadyTimeoutMillis,
) {
    // The checks run in a fixed order: consent, then web message support, then initialization,
    // then content security policy, then input preparation. Without consent no WebView is created,
    // and the illustration is hidden because allowRouteOnly is false.
    if (!hasPrivacyConsent) {
        MapLibreUnavailable(
            title = "同意隐私政策后可使用矢量路线地图",
            description = "当前未创建 WebView，也不会请求样式、瓦片或字体。",
            tag = "maplibre-route-map-consent-required",
            modifier = modifier,
            allowRouteOnly = false,
        )
        return
    }
    // Reached only with consent. The WebView would have no listener channel for map messages, so
    // the map stops here with the default illustration shown.
    if (!webMessageSupported) {
        MapLibreUnavailable(
            title = "当前 WebView 不支持安全地图通信",
            description = "已停止加载矢量资源，可继续使用天地图回退。",
            tag = "maplibre-route-map-unsupported",
            modifier = modifier,
        )
        return
    }

    // Fixture always yields the packaged asset configuration. Production yields null when the
    // runtime config is disabled, names another provider, has an unknown source or lacks a
    // required field.
    var resolvedInitialization = when (sourceMode) {
        MapLibreInitializationMode.Fixture -> packagedFixtureInitialization()
        MapLibreInitializationMode.Production -> runtimeConfig.toMapLibreInitializationOrNull()
    }
    // 指定的来源与解析结果不一致时视为不可用。
    if (resolvedInitialization != null &&
        initializationSource != null &&
        resolvedInitialization.source != initializationSource
    ) {
        // For example, if the caller asks for OpenFreeMap but the config resolves to
        // ManagedGateway, the initialization is dropped and the generic unavailable state is
        // shown.
        resolvedInitialization = null
    }
    val initialization = resolvedInitialization
    if (initialization == null) {
        MapLibreUnavailable(
            title = unavailableTitle,
            description = unavailableDescription,
            tag = "maplibre-route-map-unavailable",
            modifier = modifier,
        )
        return
    }
    // The policy gets the resource base URL only in Production; Fixture passes null, so the policy
    // is built from the source alone.
    val cspPagePath = initialization.resourceBaseUrl.takeIf {
        sourceMode == MapLibreInitializationMode.Production
    }
    val contentSecurityPolicy = buildMapLibreContentSecurityPolicy(
        resourceBaseUrl = cspPagePath,
        source = initialization.source,
    )
    // A null policy blocks the map, because the asset handler and the page need it.
    if (contentSecurityPolicy == null) {
        MapLibreUnavailable(
            title = unavailableTitle,
            description = unavailableDescription,
            tag = "maplibre-route-map-unavailable",
            modifier = modifier,
        )
        return
    }
    val density = LocalDensity.current.density
    // Recomputed only when the insets or the density change. The quantized values are copied field
    // by field into the inset type the render input uses.
    val viewportInsets = remember(insets, density) {
        val quantizedInsets = quantizeRouteMapViewportInsets(insets, density)
        MapLibreViewportInsetsDp(
            top = quantizedInsets.top,
            right = quantizedInsets.right,
            bottom = quantizedInsets.bottom,
            left = quantizedInsets.left,
        )
    }
    // Recomputed whenever any of these keys changes. The arguments are renamed on the way in:
    // highlightedPoint becomes regionCenter, startCoordinate becomes focusLocation, endCoordinate
    // becomes currentLocation and selectedIndex becomes cameraRequestToken.
    val preparation = remember(
        sourceMode,
        markers,
        routePoints,
        highlightedPoint,
        startCoordinate,
        endCoordinate,
        focusPoint,
        viewportInsets,
        mode,
        selectedIndex,
    ) {
        val preparationResult = prepareMapLibreRouteRenderInput(
            markers = markers,
            routePoints = routePoints,
            regionCenter = highlightedPoint,
            focusLocation = startCoordinate,
            currentLocation = endCoordinate,
            focusPoint = focusPoint,
            viewportInsetsDp = viewportInsets,
            mode = mode,
            cameraRequestToken = selectedIndex,
        )
        // Fixture 模式且没有任何 marker/路线/起终点/焦点输入时，把相机聚焦到 WGS-84 (0, 0)。
        if (
            sourceMode == MapLibreInitializationMode.Fixture &&
            markers.isEmpty() && routePoints.isEmpty() &&
            highlightedPoint == null && startCoordinate == null && endCoordinate == null &&
            focusPoint == null &&
            preparationResult is MapLibreRouteRenderPreparation.Ready
        ) {
            // Only the camera is replaced; every other field of the prepared input is kept through
            // copy.
            MapLibreRouteRenderPreparation.Ready(
                preparationResult.input.copy(
                    camera = MapLibreCameraSpec.Focus(
                        target = RouteMapPoint(
                            latitude = 0.0,
                            longitude = 0.0,
                            coordinateReference = RouteCoordinateReference.Wgs84,
                        ),
                        zoom = 0.4,
                    ),
                ),
            )
        } else {
            preparationResult
        }
    }
    // A Rejected preparation returns early and shows its own message. In every other case the
    // Ready input is taken and passed on.
    val renderInput = if (preparation is MapLibreRouteRenderPreparation.Rejected) {
        MapLibreUnavailable(
            title = "路线坐标暂不能在矢量地图中显示",
            description = preparation.message,
            tag = "maplibre-route-map-invalid-payload",
            modifier = modifier,
        )
        return
    } else {
        (preparation as MapLibreRouteRenderPreparation.Ready).input
    }
    val openFreeMapTransportOverrideForTest = debugOnlyMapLibreRouteMapTestOverride(
        false,
        openFreeMapTransportOverride,
    )
    // Reached only after every check has passed, with a non-null initialization, a non-null policy
    // and a Ready render input.
    MapLibreRouteMapActive(
        initialization = initialization,
        contentSecurityPolicy = contentSecurityPolicy,
        webViewFactory = webViewFactory,
        gatewayResourceOverride = gatewayResourceOverride,
        onReadyEvidence = onReadyEvidence,
        onFailureEvidence = onFailureEvidence,
        onOpenLegalUrl = onOpenLegalUrl,
        webGl2SupportedOverrideForTest = webGl2SupportedOverrideForTest,
        onOpenFreeMapResourceIntercepted = onOpenFreeMapResourceIntercepted,
        openFreeMapTransportOverrideForTest = openFreeMapTransportOverrideForTest,
        readyTimeoutMillis = readyTimeoutMillis,
        renderInput = renderInput,
        onPointSelected = onPointSelected,
        onCameraIdle = onCameraIdle,
        onMarkerTap = onMarkerTap,
        onRetry = onRetry,
        modifier = modifier,
    )
}

/**
 * Owns one MapLibreWebViewSession per generation and switches the overlay between loading, ready
 * and failure. It also enforces the ready timeout and drives the single retry.
 */
@Composable
private fun MapLibreRouteMapActive(
    initialization: MapLibreInitialization,
    contentSecurityPolicy: String,
    webViewFactory: (Context) -> WebView,
    gatewayResourceOverride: ((WebResourceRequest) -> WebResourceResponse)?,
    onReadyEvidence: ((MapLibreProtocolEvent.Ready) -> Unit)?,
    onFailureEvidence: ((String) -> Unit)?,
    onOpenLegalUrl: (String) -> Unit,
    webGl2SupportedOverrideForTest: Boolean?,
    onOpenFreeMapResourceIntercepted: ((String) -> Unit)?,
    openFreeMapTransportOverrideForTest: (() -> OpenFreeMapHttpTransport)?,
    readyTimeoutMillis: Long,
    renderInput: MapLibreRouteRenderInput,
    onPointSelected: ((RouteMapPoint) -> Unit)?,
    onCameraIdle: ((RouteMapCameraIdle) -> Unit)?,
    onMarkerTap: ((String, RouteMapPoint) -> Unit)?,
    onRetry: (() -> Unit)?,
    modifier: Modifier,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The session and its callbacks are built once per generation. rememberUpdatedState makes
    // those callbacks call the caller's latest lambdas, not the ones from the composition that
    // created the session.
    val currentOnReadyEvidence by rememberUpdatedState(newValue = onReadyEvidence)
    val currentOnFailureEvidence by rememberUpdatedState(newValue = onFailureEvidence)
    val currentOnOpenLegalUrl by rememberUpdatedState(newValue = onOpenLegalUrl)
    val currentOnPointSelected by rememberUpdatedState(newValue = onPointSelected)
    val currentOnCameraIdle by rememberUpdatedState(newValue = onCameraIdle)
    val currentOnMarkerTap by rememberUpdatedState(newValue = onMarkerTap)
    val currentOnRetry by rememberUpdatedState(newValue = onRetry)
    val currentOnOpenFreeMap by rememberUpdatedState(newValue = onOpenFreeMapResourceIntercepted)
    // Reset to 0 whenever the initialization changes, so a new config gets its own retry.
    var retryCount by remember(initialization) { mutableIntStateOf(0) }
    // A new id is drawn whenever the initialization or retryCount changes. For example, pressing
    // retry moves retryCount from 0 to 1 and yields a new generation, which resets uiState to
    // Loading, builds a new session and, through key(generation), a new WebView.
    val generation = remember(initialization, retryCount) { nextMapLibreGeneration() }
    // Keyed on generation, so each new generation starts in Loading even if the previous one
    // failed.
    var uiState by remember(generation) {
        mutableStateOf<MapLibreRouteMapUiState>(MapLibreRouteMapUiState.Loading)
    }
    // The session starts with the renderInput current at creation; later inputs arrive through
    // updateRender. Its failure callback records the message and hands off to the caller's onRetry
    // once retryCount has reached the maximum. Marker taps are reported through
    // onCameraCommandIssued with the command id and its target.
    val session = remember(generation) {
        MapLibreWebViewSession(
            generation = generation,
            initialization = initialization,
            initialRenderInput = renderInput,
            onReady = { evidence ->
                currentOnReadyEvidence?.invoke(evidence)
                uiState = MapLibreRouteMapUiState.Ready
            },
            onFailure = { message ->
                currentOnFailureEvidence?.invoke(message)
                uiState = MapLibreRouteMapUiState.Failure(message)
                if (retryCount >= MapLibreMaximumRetryCount) currentOnRetry?.invoke()
            },
            onMapClick = { point -> currentOnPointSelected?.invoke(point) },
            onCameraIdle = { camera -> currentOnCameraIdle?.invoke(camera) },
            onCameraCommandIssued = { commandId, target ->
                currentOnMarkerTap?.invoke(commandId, target)
            },
            onLegalOpen = { url -> currentOnOpenLegalUrl(url) },
            webGl2SupportedOverrideForTest = webGl2SupportedOverrideForTest,
        )
    }
    // Restarts for a new session or a changed input, so each new session also receives the current
    // input once.
    LaunchedEffect(session, renderInput) { session.updateRender(renderInput) }
    // Forwards pause and resume to the session's WebView and disposes the session on ON_DESTROY.
    // Leaving composition disposes it again, so dispose can be called twice for one session.
    DisposableEffect(session, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> session.webView?.onPause()
                Lifecycle.Event.ON_RESUME -> session.webView?.onResume()
                Lifecycle.Event.ON_DESTROY -> session.dispose()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            session.dispose()
        }
    }
    // Restarts on every uiState change, which cancels a pending timeout as soon as the state
    // leaves Loading. The state is checked again after the delay, because the session may have
    // become ready in the meantime.
    LaunchedEffect(session, uiState) {
        if (uiState == MapLibreRouteMapUiState.Loading) {
            // 至少等待 1 毫秒；超时后仍未就绪则判定失败。
            delay(readyTimeoutMillis.coerceAtLeast(1))
            if (uiState == MapLibreRouteMapUiState.Loading) {
                // For example, with readyTimeoutMillis 0 the delay is raised to 1 ms and a session
                // still loading then fails.
                session.fail("矢量地图响应超时，请重试。")
            }
        }
        // A failed session is disposed at once rather than when it leaves composition.
        if (uiState is MapLibreRouteMapUiState.Failure) session.dispose()
    }
    // Fixed background colour behind the WebView, which hardenMapLibreWebView makes transparent.
    Box(modifier = modifier.background(Color(0xFFF6F8F7))) {
        // The WebView exists only in Loading and Ready. On Failure it leaves composition and the
        // failure overlay takes its place.
        if (uiState == MapLibreRouteMapUiState.Loading ||
            uiState == MapLibreRouteMapUiState.Ready
        ) {
            // Keying on generation discards the old AndroidView, so the factory runs again and the
            // new session gets its own WebView.
            key(generation) {
                AndroidView(
                    factory = { context ->
                        createMapLibreWebView(
                            context = context,
                            session = session,
                            contentSecurityPolicy = contentSecurityPolicy,
                            webViewFactory = webViewFactory,
                            gatewayResourceOverride = gatewayResourceOverride,
                            onOpenFreeMapResourceInterceptedForTest = { family ->
                                currentOnOpenFreeMap?.invoke(family)
                            },
                            openFreeMapTransportOverrideForTest =
                                openFreeMapTransportOverrideForTest,
                            onOpenLegalUrl = { url -> currentOnOpenLegalUrl(url) },
                        )
                    },
                    modifier = Modifier.fillMaxSize().testTag("maplibre-route-map-webview"),
                )
            }
        }
        // Later children of the Box draw on top, so the loading overlay covers the WebView until
        // the session reports ready.
        when (val state = uiState) {
            MapLibreRouteMapUiState.Loading -> MapLibreStatusOverlay(
                text = "正在加载高清矢量地图…",
                modifier = Modifier.testTag("maplibre-route-map-loading"),
            )
            // Nothing is drawn over the map once it is ready.
            MapLibreRouteMapUiState.Ready -> Unit
            is MapLibreRouteMapUiState.Failure -> MapLibreFailureOverlay(
                message = state.message,
                canRetry = retryCount < MapLibreMaximumRetryCount,
                onRetry = { retryCount += 1 },
            )
        }
    }
}

/**
 * Fills the available size. allowRouteOnly only controls whether the illustration is shown and
 * defaults to true.
 */
@Composable
private fun MapLibreUnavailable(
    title: String,
    description: String,
    tag: String,
    modifier: Modifier,
    allowRouteOnly: Boolean = true,
) {
    RouteMapUnavailableState(
        title = title,
        description = description,
        modifier = modifier.fillMaxSize(),
        testTag = tag,
        showIllustration = allowRouteOnly,
    )
}

/**
 * Full-size centred text over the same background colour as the map container.
 */
@Composable
private fun MapLibreStatusOverlay(text: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize().background(Color(0xFFF6F8F7)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text)
    }
}

/**
 * The description and the presence of the retry action both depend on canRetry. Once the one retry
 * is used, the overlay shows no action.
 */
@Composable
private fun MapLibreFailureOverlay(message: String, canRetry: Boolean, onRetry: () -> Unit) {
    RouteMapUnavailableState(
        title = "路线地图暂不可用",
        description = if (canRetry) {
            "文字日程仍可查看，可重新加载地图。"
        } else {
            "地图重试仍未恢复，文字日程仍可查看。"
        },
        modifier = Modifier.fillMaxSize(),
        testTag = "maplibre-route-map-failure",
        action = if (canRetry) TriptzPageStateAction("重试一次", onRetry) else null,
        actionTag = "maplibre-route-map-retry",
    )
}

/**
 * Returns null when the maplibre section is missing, the whole map is disabled, the provider is
 * not exactly "maplibre" or the maplibre section is disabled.
 */
private fun RouteMapRuntimeConfig.toMapLibreInitializationOrNull(): MapLibreInitialization? {
    val normalized = normalizedForAndroid()
    val config = normalized.maplibre ?: return null
    if (!normalized.enabled || normalized.provider != "maplibre" || !config.enabled) return null
    return config.toProductionInitializationOrNull()
}

/**
 * Only the two listed source strings are accepted. Each required field that is null returns null
 * from inside the constructor arguments. reviewNumber is passed as it stands, and the built value
 * must still pass isValid.
 */
private fun MapLibreRouteMapRuntimeConfig.toProductionInitializationOrNull(): MapLibreInitialization? {
    val initializationSource = when (source) {
        "openfreemap" -> MapLibreInitializationSource.OpenFreeMap
        "managed-gateway" -> MapLibreInitializationSource.ManagedGateway
        else -> return null
    }
    return MapLibreInitialization(
        mode = MapLibreInitializationMode.Production,
        source = initializationSource,
        resourceBaseUrl = resourceBaseUrl ?: return null,
        styleVersion = styleVersion ?: return null,
        tileSchemaVersion = tileSchemaVersion ?: return null,
        attributionText = attributionText ?: return null,
        reviewNumber = reviewNumber,
        termsUrl = termsUrl ?: return null,
        privacyPolicyUrl = privacyPolicyUrl ?: return null,
    ).takeIf { it.isValid() }
}

// 仅供 Fixture 模式使用的本地打包初始化配置。
private fun packagedFixtureInitialization(): MapLibreInitialization =
    MapLibreInitialization(
        mode = MapLibreInitializationMode.Fixture,
        source = MapLibreInitializationSource.Fixture,
        resourceBaseUrl = "https://appassets.androidplatform.net/assets/maplibre/fixture/",
        styleVersion = "triptz-light-v1",
        tileSchemaVersion = "triptz-mvt-v1",
        attributionText = "本地非地理测试数据 · MapLibre GL JS",
        reviewNumber = "仅供测试",
        termsUrl = "https://appassets.androidplatform.net/assets/maplibre/index.html",
        privacyPolicyUrl = "https://appassets.androidplatform.net/assets/maplibre/index.html",
    )

/**
 * Fixed 403 response with an empty plain-text body. Each call builds a fresh stream, so no two
 * responses share one.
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

/**
 * Process-wide counters shared by every map instance. incrementAndGet makes the first generation
 * 4001 and the first nonce 40001, and no value repeats within the process.
 */
private val MapLibreGeneration = AtomicLong(4_000L)
private val MapLibreNonce = AtomicLong(40_000L)

private fun nextMapLibreGeneration(): Long = MapLibreGeneration.incrementAndGet()

internal fun nextMapLibreNonce(): Long = MapLibreNonce.incrementAndGet()

/**
 * The order matters: the view is attached to the session before anything else, so later identity
 * checks against session.webView match. It is configured before the client and listener are
 * installed, and the page is loaded only after the listener succeeds.
 */
private fun createMapLibreWebView(
    context: Context,
    session: MapLibreWebViewSession,
    contentSecurityPolicy: String,
    webViewFactory: (Context) -> WebView,
    gatewayResourceOverride: ((WebResourceRequest) -> WebResourceResponse)?,
    onOpenFreeMapResourceInterceptedForTest: ((String) -> Unit)?,
    openFreeMapTransportOverrideForTest: (() -> OpenFreeMapHttpTransport)?,
    onOpenLegalUrl: (String) -> Unit,
): WebView {
    // Serves the packaged page from the appassets domain over https only, under /assets/maplibre/.
    // Responses come through a handler that is given the content security policy.
    val assetLoader = WebViewAssetLoader.Builder()
        .setDomain("appassets.androidplatform.net")
        .setHttpAllowed(false)
        .addPathHandler(
            "/assets/maplibre/",
            MapLibreAssetPathHandler(context, contentSecurityPolicy),
        )
        .build()
    val webView = webViewFactory(context)
    session.attach(webView)
    hardenMapLibreWebView(webView)
    // OpenFreeMap 来源且未提供网关资源覆盖时，安装资源拦截器。
    val openFreeMapResourceInterceptor = if (
        session.initializationSource == MapLibreInitializationSource.OpenFreeMap &&
        gatewayResourceOverride == null
    ) {
        // Null unless a test transport factory is supplied.
        val transport = openFreeMapTransportOverrideForTest?.invoke()
        OpenFreeMapResourceInterceptor(
            transport = transport,
            // 测试传输注入时不使用共享缓存。
            cache = selectOpenFreeMapSessionCache(openFreeMapTransportOverrideForTest),
            onResourceUnavailable = { stableCode ->
                webView.post {
                    if (session.webView === webView) {
                        session.fail("矢量地图资源暂时不可用，请重试（$stableCode）。")
                    }
                }
            },
        ).also { session.attachRemoteResourceDisposer(it::close) }
    } else {
        null
    }
    // The session itself serves as the client callbacks. The client receives the base URL, the
    // source and the legal URLs taken from the session.
    webView.webViewClient = MapLibreWebViewClient(
        assetLoader = assetLoader,
        resourceBaseUrl = session.productionResourceBaseUrl,
        initializationSource = session.initializationSource,
        callbacks = session,
        gatewayResourceOverride = gatewayResourceOverride,
        termsUrl = session.termsUrl,
        privacyPolicyUrl = session.privacyPolicyUrl,
        legalUrls = session.legalUrls,
        openFreeMapInterceptor = openFreeMapResourceInterceptor,
        onOpenFreeMapResourceInterceptedForTest = onOpenFreeMapResourceInterceptedForTest ?: {},
        onOpenLegalUrl = onOpenLegalUrl,
    )
    // The webMessageSupported argument comes from the caller, so the feature is checked again on
    // the path that builds the WebView. On failure the view is returned without loading any page.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        session.fail("当前 WebView 无法建立安全地图通信。")
        return webView
    }
    // The allowed origin set limits which pages the listener serves. If registration throws, the
    // session fails and the page is never loaded.
    runCatching {
        WebViewCompat.addWebMessageListener(
            webView,
            MapLibreBridgeName,
            setOf("https://appassets.androidplatform.net"),
        ) { view, message, sourceOrigin, isMainFrame, replyProxy ->
            val originText = sourceOrigin.toString()
            // 投递到视图消息队列后再次校验会话、来源与页面，再交给会话处理。
            if (isMainFrame && isExactMapLibreSourceOrigin(originText) &&
                isExactMapLibreDocument(view.url)) {
                // The frame, origin and document checks are repeated on the view thread together
                // with the session check. This drops a message that arrives after the WebView was
                // replaced or navigated.
                view.post {
                    if (session.webView === view && isMainFrame &&
                        isExactMapLibreSourceOrigin(originText) &&
                        isExactMapLibreDocument(view.url)) {
                        session.handleMessage(message, replyProxy)
                    }
                }
            }
        }
    }.onFailure {
        session.fail("当前 WebView 无法建立安全地图通信。")
        return webView
    }
    // Marked only after registration succeeded and before any page load, so the page never runs
    // without the listener in place.
    session.markListenerInstalled()
    // Load only once the view has a real size. Loading into a zero-sized WebView would start the
    // page before the map has a viewport to measure. When layout is still pending, the listener
    // below defers the load to the first layout pass that gives the view a size.
    if (webView.isLaidOut && !webView.isLayoutRequested) {
        // Loads at once only if this session still owns the view and the view already has a
        // non-zero size.
        if (session.webView === webView && webView.width > 0 && webView.height > 0) {
            webView.loadUrl("https://appassets.androidplatform.net/assets/maplibre/index.html")
        }
    } else {
        webView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
            ) {
                // A pass that leaves the view without a size keeps waiting. The listener removes
                // itself on the first sized callback, so the page loads at most once per WebView.
                // A later resize never reloads it.
                if (view.width <= 0 || view.height <= 0) return
                // Removed before loading, so later layout passes cannot trigger a second load.
                view.removeOnLayoutChangeListener(this)
                // A view detached from its session by then is left unloaded.
                if (session.webView === view) {
                    (view as WebView).loadUrl("https://appassets.androidplatform.net/assets/maplibre/index.html")
                }
            }
        })
    }
    // Returned in every case, so AndroidView always gets a view, even when the session has already
    // failed.
    return webView
}

/**
 * 测试传输注入（非 null）时返回 null，不使用共享缓存；否则返回共享缓存。
 */
internal fun selectOpenFreeMapSessionCache(
    transportOverrideForTest: (() -> OpenFreeMapHttpTransport)?,
): OpenFreeMapResourceCache? {
    // The shared cache is read on every call but returned only when no test transport is injected.
    val shared = OpenFreeMapResourceCacheRegistry.shared
    return if (transportOverrideForTest == null) shared else null
}

/**
 * Turns on JavaScript, which the MapLibre page needs, and turns off storage, file and content
 * access, pop-up windows, geolocation and form saving. It also disallows mixed content, loads
 * without the HTTP cache and disables built-in zoom.
 */
private fun hardenMapLibreWebView(webView: WebView) {
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = false
        databaseEnabled = false
        allowFileAccess = false
        allowContentAccess = false
        allowFileAccessFromFileURLs = false
        allowUniversalAccessFromFileURLs = false
        javaScriptCanOpenWindowsAutomatically = false
        setSupportMultipleWindows(false)
        setGeolocationEnabled(false)
        setSaveFormData(false)
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        cacheMode = WebSettings.LOAD_NO_CACHE
        mediaPlaybackRequiresUserGesture = true
        builtInZoomControls = false
        displayZoomControls = false
        setSupportZoom(false)
        safeBrowsingEnabled = true
    }
    // Third-party cookies are refused for this WebView only.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
    // Transparent, so the container's background shows until the map draws.
    webView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
    // Hardware layer for the WebView's drawing.
    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
}
