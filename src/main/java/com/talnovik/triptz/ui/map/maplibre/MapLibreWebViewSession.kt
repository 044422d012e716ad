/*
 * Runs one map session inside a WebView over a string message protocol. The first message must be
 * a handshake that fixes the client generation and the reply channel. The session then posts an
 * initialize command, keeps the matching Ready event, and sends render commands one at a time,
 * each of which must be acknowledged by a Rendered event. Any rejected or unmatched message, or
 * any engine error, goes through fail, which makes the session terminal and runs the
 * remote-resource disposer. dispose does the same and also tears down the attached WebView.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.talnovik.triptz.ui.map.RouteMapCameraIdle
import com.talnovik.triptz.ui.map.RouteMapPoint

internal class MapLibreWebViewSession(
    val generation: Long,
    private val initialization: MapLibreInitialization,
    initialRenderInput: MapLibreRouteRenderInput,
    private val onReady: (MapLibreProtocolEvent.Ready) -> Unit,
    private val onFailure: (String) -> Unit,
    private val onMapClick: (RouteMapPoint) -> Unit,
    private val onCameraIdle: (RouteMapCameraIdle) -> Unit,
    private val onCameraCommandIssued: (String, RouteMapPoint) -> Unit,
    private val onLegalOpen: (String) -> Unit,
    private val webGl2SupportedOverrideForTest: Boolean?,
) {
    /**
     * Every encoded command carries this nonce, and decodeEvent checks each post-handshake message
     * against it.
     */
    private val nativeNonce = nextMapLibreNonce()
    private val initializeRequestId = "initialize-$generation"
    var webView: WebView? = null
        private set
    private var replyProxy: JavaScriptReplyProxy? = null
    private var clientGeneration: Long? = null
    private var ready = false
    /**
     * The Ready event is held here until the first Rendered acknowledgement arrives, so onReady
     * fires only after the first render has been confirmed.
     */
    private var engineReadyEvidence: MapLibreProtocolEvent.Ready? = null
    private var listenerInstalled = false
    /**
     * This disposer is invoked at most once, because fail and dispose both clear it after calling
     * it.
     */
    private var disposeRemoteResources: (() -> Unit)? = null
    private var disposed = false
    private var terminalFailure = false
    private var renderSequence = 0L
    /**
     * The newest requested input is compared by equality with lastSentRenderInput to skip renders
     * that would change nothing.
     */
    private var latestRenderInput = initialRenderInput
    private var lastSentRenderInput: MapLibreRouteRenderInput? = null
    /**
     * A non-null value here means a render is in flight, and sendLatestRenderIfPossible sends
     * nothing until it is acknowledged.
     */
    private var pendingRenderRequestId: String? = null
    private var pendingRenderInput: MapLibreRouteRenderInput? = null
    private var pendingRenderCommandId: String? = null

    fun attach(webView: WebView) {
        this.webView = webView
    }

    fun markListenerInstalled() {
        listenerInstalled = true
    }

    fun attachRemoteResourceDisposer(disposer: () -> Unit) {
        disposeRemoteResources = disposer
    }

    val termsUrl: String get() = initialization.termsUrl
    val privacyPolicyUrl: String get() = initialization.privacyPolicyUrl
    /**
     * This is null unless the initialization mode is Production.
     */
    val productionResourceBaseUrl: String?
        get() = initialization.resourceBaseUrl
            ?.takeIf { initialization.mode == MapLibreInitializationMode.Production }
    val initializationSource: MapLibreInitializationSource get() = initialization.source
    val legalUrls: Set<String>
        get() = when (initialization.source) {
            MapLibreInitializationSource.OpenFreeMap -> setOf(
                "https://openfreemap.org/",
                "https://openmaptiles.org/",
                "https://www.openstreetmap.org/copyright",
                initialization.termsUrl,
                initialization.privacyPolicyUrl,
            )

            else -> setOf(initialization.termsUrl, initialization.privacyPolicyUrl)
        }

    /**
     * While a render is in flight, only the newest input is kept. Inputs in between are dropped,
     * and the kept one goes out after the acknowledgement.
     */
    fun updateRender(input: MapLibreRouteRenderInput) {
        if (disposed || terminalFailure) return
        latestRenderInput = input
        sendLatestRenderIfPossible()
    }

    fun handleMessage(message: WebMessageCompat, reply: JavaScriptReplyProxy) {
        if (disposed || terminalFailure) return
        if (message.type != WebMessageCompat.TYPE_STRING) {
            fail("矢量地图通信消息类型无效。")
            return
        }
        val raw = message.data ?: run {
            fail("矢量地图通信消息为空。")
            return
        }
        // A null client generation means the handshake has not happened yet, so this message must
        // decode as Hello.
        val activeGeneration = clientGeneration
        if (activeGeneration == null) {
            val decoded = MapLibreRouteMapProtocol.decodeHello(raw)
            if (decoded is MapLibreProtocolDecodeResult.Rejected) {
                fail("矢量地图通信握手未通过校验。")
                return
            }
            val hello = (decoded as MapLibreProtocolDecodeResult.Accepted).event as? MapLibreProtocolEvent.Hello
            if (hello == null) {
                fail("矢量地图通信握手类型无效。")
                return
            }
            // The test override, when set, takes precedence over what the page reports.
            if (!(webGl2SupportedOverrideForTest ?: hello.webGl2Supported)) {
                fail("当前 WebView 不支持 WebGL2，已停止请求矢量资源。")
                return
            }
            // The reply proxy must be stored before postRaw runs, because postRaw fails when no
            // proxy is set.
            clientGeneration = hello.generation
            replyProxy = reply
            postRaw(
                MapLibreRouteMapProtocol.encodeInitialize(
                    nonce = nativeNonce,
                    requestId = initializeRequestId,
                    initialization = initialization,
                ),
            )
            return
        }
        val decoded = MapLibreRouteMapProtocol.decodeEvent(raw, nativeNonce)
        if (decoded is MapLibreProtocolDecodeResult.Rejected) {
            fail("矢量地图通信消息未通过校验。")
            return
        }
        when (val event = (decoded as MapLibreProtocolDecodeResult.Accepted).event) {
            is MapLibreProtocolEvent.Ready -> {
                val ready = event
                // Only one Ready is accepted, and it must carry the request id
                // "initialize-<generation>" built at construction.
                if (engineReadyEvidence != null || ready.requestId != initializeRequestId) {
                    fail("矢量地图初始化响应无法关联。")
                    return
                }
                engineReadyEvidence = ready
                // Once the engine is ready, the first render can go out.
                sendLatestRenderIfPossible()
            }
            is MapLibreProtocolEvent.Rendered -> {
                val requestId = pendingRenderRequestId
                val requestedInput = pendingRenderInput
                if (!mapLibreRenderAckMatches(
                        requestId,
                        requestedInput,
                        pendingRenderCommandId,
                        event,
                    )
                ) {
                    fail("矢量地图渲染响应无法关联。")
                    return
                }
                pendingRenderRequestId = null
                pendingRenderInput = null
                pendingRenderCommandId = null
                // An input counts as sent only after it is acknowledged, so an unacknowledged
                // render is never treated as delivered.
                lastSentRenderInput = requestedInput
                // The ready flag is set only on the first acknowledgement, so later
                // acknowledgements do not repeat onReady.
                if (!ready) {
                    ready = true
                    engineReadyEvidence?.let(onReady)
                }
                sendLatestRenderIfPossible()
            }
            is MapLibreProtocolEvent.MapClick -> onMapClick(event.point)
            is MapLibreProtocolEvent.LegalOpen -> {
                // The URL must both appear in legalUrls and pass the separate authorization check;
                // failing either one ends the session.
                if (event.url !in legalUrls ||
                    !isAuthorizedMapLibreLegalNavigation(
                        rawUrl = event.url,
                        termsUrl = initialization.termsUrl,
                        privacyPolicyUrl = initialization.privacyPolicyUrl,
                        source = initialization.source,
                    )
                ) {
                    fail("矢量地图版权链接未通过校验。")
                    return
                }
                onLegalOpen(event.url)
            }
            is MapLibreProtocolEvent.CameraIdle -> onCameraIdle(event.value)
            is MapLibreProtocolEvent.Error -> {
                // An error must reference the initialize request or the in-flight render. Either
                // way the session fails, and retryable only chooses the wording.
                if (event.requestId != initializeRequestId && event.requestId != pendingRenderRequestId) {
                    fail("矢量地图错误响应无法关联。")
                    return
                }
                fail(
                    if (event.retryable) "矢量地图暂时不可用，请重试（${event.code}）。"
                    else "当前设备无法使用矢量地图（${event.code}）。",
                )
            }
            is MapLibreProtocolEvent.Hello -> fail("矢量地图重复发送了握手消息。")
        }
    }

    /**
     * Repeated calls are ignored. The WebView and clientGeneration stay in place, and later
     * messages and updates are dropped because terminalFailure is set.
     */
    fun fail(message: String) {
        if (disposed || terminalFailure) return
        terminalFailure = true
        ready = false
        engineReadyEvidence = null
        replyProxy = null
        pendingRenderRequestId = null
        pendingRenderInput = null
        pendingRenderCommandId = null
        disposeRemoteResources?.invoke()
        disposeRemoteResources = null
        onFailure(message.take(256))
    }

    /**
     * This still runs after fail, because it checks only disposed. It also clears clientGeneration
     * and hands the WebView off before tearing it down.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        terminalFailure = true
        ready = false
        engineReadyEvidence = null
        clientGeneration = null
        replyProxy = null
        pendingRenderRequestId = null
        pendingRenderInput = null
        pendingRenderCommandId = null
        disposeRemoteResources?.invoke()
        disposeRemoteResources = null
        val currentWebView = webView
        webView = null
        if (currentWebView != null) {
            // The listener is removed only when it was marked installed and the platform still
            // supports the feature.
            if (listenerInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                runCatching {
                    WebViewCompat.removeWebMessageListener(currentWebView, "triptzMapLibreRouteMap")
                }
            }
            // Each teardown step is wrapped in runCatching, so a step that throws does not skip
            // the ones after it.
            runCatching { currentWebView.stopLoading() }
            runCatching { currentWebView.loadUrl("about:blank") }
            runCatching { currentWebView.clearHistory() }
            runCatching { currentWebView.removeAllViews() }
            runCatching { currentWebView.destroy() }
        }
        listenerInstalled = false
    }

    private fun postRaw(encoded: String) {
        if (disposed || terminalFailure) return
        // Feature support is checked again on every post, and losing it is terminal.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            fail("当前 WebView 不再支持安全地图通信。")
            return
        }
        val proxy = replyProxy ?: run {
            fail("矢量地图通信桥尚未建立。")
            return
        }
        runCatching {
            proxy.postMessage(encoded)
        }.onFailure {
            fail("矢量地图通信桥已断开。")
        }
    }

    private fun sendLatestRenderIfPossible() {
        // A render is sent only after Ready, with nothing in flight, while the session is still
        // alive.
        if (disposed || terminalFailure || engineReadyEvidence == null || pendingRenderRequestId != null) return
        if (latestRenderInput == lastSentRenderInput) return
        renderSequence += 1
        val requestId = "render-$generation-$renderSequence"
        val previous = lastSentRenderInput
        // A focus target exists only when the camera spec is Focus; other camera specs never issue
        // a camera command.
        val target = (latestRenderInput.camera as? MapLibreCameraSpec.Focus)?.target
        // A camera command is only issued when the camera request token changed since the last sent render.
        val cameraCommandId = target?.let {
            // For example, on a first render with token 0 no command is issued, but with token 2
            // the command id is "camera-<generation>-<sequence>". On later renders, a command is
            // issued only when the token changes, for example from 3 to 4.
            if (
                previous == null && latestRenderInput.cameraRequestToken > 0 ||
                previous != null && previous.cameraRequestToken != latestRenderInput.cameraRequestToken
            ) {
                "camera-$generation-$renderSequence"
            } else {
                null
            }
        }
        // If encoding throws, the error is treated as an oversized payload and nothing is marked
        // pending.
        runCatching {
            MapLibreRouteMapProtocol.encodeRender(
                nonce = nativeNonce,
                requestId = requestId,
                commandId = cameraCommandId,
                input = latestRenderInput,
            )
        }.onSuccess { encoded ->
            pendingRenderRequestId = requestId
            // Pending state is recorded before posting, so the acknowledgement check in
            // handleMessage has something to match against.
            pendingRenderInput = latestRenderInput
            pendingRenderCommandId = cameraCommandId
            // Callers hear about a camera command before the render message is posted.
            target?.let { focusTarget ->
                cameraCommandId?.let { queuedCommandId -> onCameraCommandIssued(queuedCommandId, focusTarget) }
            }
            // If posting fails, fail clears the pending fields that were just set.
            postRaw(encoded)
        }.onFailure {
            fail("矢量地图路线数据超过安全消息上限。")
        }
    }
}
