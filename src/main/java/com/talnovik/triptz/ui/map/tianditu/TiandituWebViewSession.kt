/*
 * Runs a message session between native code and a map page in a WebView, using the reply proxy of
 * a web message listener. The first string message from the page must be a hello handshake. Once
 * it passes, the session keeps the reply proxy and the set of allowed external map URIs, then
 * posts an initialize message that carries this session's nonce. Later messages are decoded
 * against that nonce. A READY reply that echoes the initialize id unlocks renders, external-map
 * results and URI checks. Failures clear readiness and go to onFailure. dispose tears down the
 * view and stops all message handling.
 */
package com.talnovik.triptz.ui.map.tianditu

import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapUri
import com.talnovik.triptz.core.map.external.ExternalMapUriFactory
import com.talnovik.triptz.ui.map.RouteMapCameraIdle
import com.talnovik.triptz.ui.map.RouteMapPoint

/**
 * Each callback runs directly inside the method that triggers it. onFailure can fire more than
 * once, because fail only goes quiet after dispose.
 */
class TiandituWebViewSession(
    val generation: Long,
    private val onInitializationSent: (RouteMapInitialViewport) -> Unit,
    private val onReady: () -> Unit,
    private val onMapClick: (RouteMapPoint) -> Unit,
    private val onCameraIdle: (RouteMapCameraIdle) -> Unit,
    private val onCameraCommandIssued: (cameraId: String, focusPoint: RouteMapPoint) -> Unit,
    private val onExternalMapResult: (ExternalMapLaunchResult) -> Unit,
    private val onFailure: (String) -> Unit,
) : RouteMapWebViewCallbacks {
    /**
     * Once set, this is never reset, so a disposed session cannot be reused.
     */
    private var disposed = false
    /**
     * Set only by a READY reply whose requestId matches initializeRequestId. Both fail and dispose
     * clear it.
     */
    private var isReady = false
    /**
     * Drawn once per session and stamped on every outbound message. Every inbound message after
     * the handshake must carry it, because decode is given it as expectedNonce.
     */
    private val nativeNonce: Long = nextRouteMapNonce()
    /**
     * For example, generation 7 gives "initialize-7", and the READY reply must echo exactly that
     * id.
     */
    private val initializeRequestId = "initialize-$generation"

    /**
     * A null value means the handshake is still pending. Once a hello is accepted, any further
     * message, including another hello, goes through the nonce-checking decode.
     */
    private var clientGeneration: Long? = null
    /**
     * The reply channel captured from the accepted hello. Every outbound post needs it, and
     * postRaw fails while it is null.
     */
    private var replyProxy: JavaScriptReplyProxy? = null
    /**
     * Tells dispose whether a listener was registered that it must remove.
     */
    private var listenerInstalled = false
    /**
     * Kept only so that dispose can tear the view down. Messages go through replyProxy, not this
     * view.
     */
    var webView: WebView? = null
        private set
    /**
     * Counters that make each request id unique within a generation.
     */
    private var renderSequence = 0L
    private var externalMapResultSequence = 0L
    /**
     * Exact string values of the validated initialization candidates. The set is empty until the
     * handshake and again after dispose.
     */
    private var authorizedExternalMapUris: Set<String> = emptySet()

    fun attach(webView: WebView) {
        this.webView = webView
    }

    fun markListenerInstalled() {
        listenerInstalled = true
    }

    fun handleMessage(
        message: WebMessageCompat,
        reply: JavaScriptReplyProxy,
        initialization: RouteMapInitialization,
    ) {
        if (disposed) return
        // Only string messages are accepted. Other message types report a failure and are ignored.
        if (message.type != WebMessageCompat.TYPE_STRING) {
            fail("地图通信消息类型不受支持。")
            return
        }
        val data = message.data ?: run {
            fail("地图通信消息为空。")
            return
        }
        val activeGeneration = clientGeneration
        // The first message from the page must be the hello handshake.
        if (activeGeneration == null) {
            val hello = when (val decoded = TiandituMapProtocol.decodeHello(data)) {
                is TiandituMapDecodeResult.Accepted -> decoded.message.payload as TiandituHelloPayload
                is TiandituMapDecodeResult.Rejected -> {
                    fail("地图通信握手未通过校验。")
                    return
                }
            }
            if (hello.client != "route-map-h5") {
                fail("地图通信客户端不受信任。")
                return
            }
            // Validation is all-or-nothing. For example, three candidates with one that fails to
            // parse give 2 != 3, so the handshake fails.
            val externalMapCandidates = initialization.payload.externalMapUris
                .mapNotNull { candidate ->
                    ExternalMapUriFactory.parseAndValidate(candidate)
                }
            if (externalMapCandidates.size != initialization.payload.externalMapUris.size) {
                fail("第三方地图候选未通过校验。")
                return
            }
            authorizedExternalMapUris = externalMapCandidates
                .mapTo(mutableSetOf()) { uri -> uri.value }
            // The page's generation is stored here, and its presence marks the handshake as done.
            clientGeneration = hello.generation
            replyProxy = reply
            // This callback runs before the post, so it still fires if the initialize message then
            // fails to send.
            onInitializationSent(initialization.viewport)
            post(
                TiandituMapMessage(
                    type = TiandituMapMessageType.INITIALIZE,
                    requestId = initializeRequestId,
                    nonce = nativeNonce,
                    payload = initialization.payload,
                ),
            )
            return
        }
        // After the handshake, a message whose nonce is not nativeNonce is rejected here.
        val accepted = when (val decoded = TiandituMapProtocol.decode(data, expectedNonce = nativeNonce)) {
            is TiandituMapDecodeResult.Accepted -> decoded.message
            is TiandituMapDecodeResult.Rejected -> {
                fail("地图通信消息未通过校验。")
                return
            }
        }
        handleAcceptedMessage(accepted)
    }

    /**
     * Does nothing until READY arrives. For generation 7 on its third call, the id is
     * "render-7-3". If a viewport center or input.focusPoint exists, the camera id is "focus-7-3";
     * otherwise it is null. The viewport center takes priority as the focus.
     */
    fun postRender(input: RouteMapRenderInput, cameraViewport: RouteMapInitialViewport? = null) {
        if (disposed || !isReady) return
        renderSequence += 1L
        val renderId = "render-$generation-$renderSequence"
        val cameraCenter = cameraViewport?.center
        val cameraFocus = cameraCenter ?: input.focusPoint
        val cameraId = cameraFocus?.let { "focus-$generation-$renderSequence" }
        val rendered = when (
            val encoding = encodeTiandituRouteMapRender(
                markers = input.markers,
                polyline = input.routePoints,
                focusPoint = input.focusPoint,
                requestId = renderId,
                commandId = cameraId,
                nonce = nativeNonce,
                viewportInsetsDp = input.viewportInsetsDp,
                cameraTarget = cameraCenter,
                cameraZoom = cameraViewport?.zoom,
            )
        ) {
            is TiandituRenderEncoding.Ready -> encoding.encodedMessage
            is TiandituRenderEncoding.Rejected -> {
                fail(encoding.message)
                return
            }
        }
        // A failed post has already been reported through fail. The camera callback is skipped so
        // that no command is recorded that never reached the page.
        if (!postRaw(rendered)) return
        if (cameraFocus != null) {
            // cameraId is non-null whenever cameraFocus is, because both come from the same value.
            onCameraCommandIssued(cameraId ?: error("Required value was null."), cameraFocus)
        }
    }

    /**
     * The local callback runs before the post, so it fires even if sending to the page fails. A
     * missing provider is shown with a generic label.
     */
    override fun postExternalMapResult(result: ExternalMapLaunchResult) {
        if (disposed || !isReady) return
        onExternalMapResult(result)
        externalMapResultSequence += 1L
        post(
            TiandituMapMessage(
                type = TiandituMapMessageType.EXTERNAL_MAP_RESULT,
                requestId = "external-map-$generation-$externalMapResultSequence",
                nonce = nativeNonce,
                payload = TiandituExternalMapResultPayload(
                    provider = result.provider?.displayName ?: "第三方",
                    success = result.success,
                    message = result.userMessage(),
                ),
            ),
        )
    }

    /**
     * Matches only the exact URI strings that were validated during the handshake, and only while
     * the session is ready.
     */
    override fun isAuthorizedExternalMapUri(uri: ExternalMapUri): Boolean =
        !disposed && isReady && uri.value in authorizedExternalMapUris

    /**
     * Truncates the message to 512 characters. The reply proxy is kept, so a matching READY could
     * make the session ready again.
     */
    override fun fail(message: String) {
        if (disposed) return
        isReady = false
        onFailure(message.take(512))
    }

    /**
     * Each teardown step is wrapped in runCatching so that one throwing step does not skip the
     * later ones. Listener removal comes before the view is blanked and destroyed.
     */
    fun dispose() {
        if (disposed) return
        disposed = true
        isReady = false
        clientGeneration = null
        replyProxy = null
        authorizedExternalMapUris = emptySet()
        val view = webView
        webView = null
        if (view != null) {
            // The listener is removed only if this session installed it and the feature is still
            // supported.
            if (listenerInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
                runCatching { WebViewCompat.removeWebMessageListener(view, "triptzRouteMap") }
            }
            runCatching { view.stopLoading() }
            runCatching { view.loadUrl("about:blank") }
            runCatching { view.clearHistory() }
            runCatching { view.removeAllViews() }
            runCatching { view.destroy() }
        }
        listenerInstalled = false
    }

    private fun handleAcceptedMessage(message: TiandituMapMessage) {
        // Before the session is ready, only READY or ERROR may arrive. Any other type fails the
        // session.
        if (!isReady && message.type != TiandituMapMessageType.READY && message.type != TiandituMapMessageType.ERROR) {
            fail("地图页面在初始化完成前发送了无效事件。")
            return
        }
        // A second READY after readiness is treated as a protocol fault, not ignored.
        if (isReady && message.type == TiandituMapMessageType.READY) {
            fail("地图页面重复发送了初始化响应。")
            return
        }
        when (message.type) {
            TiandituMapMessageType.READY -> {
                if (message.requestId != initializeRequestId) {
                    fail("地图初始化响应无法关联。")
                    return
                }
                isReady = true
                onReady()
            }

            TiandituMapMessageType.MAP_CLICK -> {
                val payload = message.payload as TiandituMapClickPayload
                onMapClick(payload.point.toRouteMapPoint())
            }

            TiandituMapMessageType.CAMERA_IDLE -> {
                val payload = message.payload as TiandituMapCameraIdlePayload
                onCameraIdle(payload.toRouteMapCameraIdle())
            }

            // An ERROR is accepted even before READY. Its retryable flag chooses between the retry
            // message and the invalid-state message.
            TiandituMapMessageType.ERROR -> {
                val payload = message.payload as TiandituMapErrorPayload
                fail(
                    if (payload.retryable) {
                        "天地图暂时不可用，请重试。"
                    } else {
                        "地图页面返回了无效状态。"
                    },
                )
            }

            else -> fail("地图页面发送了不允许的消息。")
        }
    }

    /**
     * An encoding error is reported through fail. The result of postRaw is not needed, since
     * postRaw reports its own failures.
     */
    private fun post(message: TiandituMapMessage) {
        val encoded = try {
            TiandituMapProtocol.encode(message)
        } catch (_: TiandituMapProtocolException) {
            fail("地图通信消息未通过校验。")
            return
        }
        postRaw(encoded)
    }

    /**
     * Returns true only when postMessage did not throw. The feature is checked on every call, and
     * each false return has already gone through fail.
     */
    private fun postRaw(encoded: String): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            fail("当前 WebView 不再支持安全地图通信。")
            return false
        }
        val proxy = replyProxy ?: run {
            fail("地图通信桥尚未建立。")
            return false
        }
        return try {
            proxy.postMessage(encoded)
            true
        } catch (_: RuntimeException) {
            fail("地图通信桥已断开。")
            false
        }
    }
}
