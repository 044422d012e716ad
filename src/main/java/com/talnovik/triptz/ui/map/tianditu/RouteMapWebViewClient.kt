/*
 * Keeps the route map WebView on its own document and allowed resources, and turns link
 * navigations into external map launches. Only the exact route map document may load in the main
 * frame. While that page is shown, other navigations go through evaluateExternalMapWebRequest and
 * their outcome is posted through callbacks.
 */
package com.talnovik.triptz.ui.map.tianditu

import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapLaunchStatus
import com.talnovik.triptz.core.map.external.ExternalMapLauncher
import com.talnovik.triptz.core.map.external.ExternalMapWebRequestDecision
import com.talnovik.triptz.core.map.external.evaluateExternalMapWebRequest

internal class RouteMapWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val callbacks: RouteMapWebViewCallbacks,
    private val externalMapLauncher: ExternalMapLauncher,
    private val tiandituResourceOverride: ((WebResourceRequest) -> WebResourceResponse?)? = null,
) : WebViewClientCompat() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Returning false lets the WebView load the route map document; every other path returns
        // true, so the WebView never navigates away.
        if (request.isForMainFrame && isExactRouteMapDocument(url)) return false
        // When the current page is not the route map document, the request is dropped with no
        // callback.
        if (!isExactRouteMapDocument(view.url)) return true
        when (
            val decision = evaluateExternalMapWebRequest(
                rawUri = url,
                isForMainFrame = request.isForMainFrame,
                hasGesture = request.hasGesture(),
                isRedirect = request.isRedirect,
            )
        ) {
            is ExternalMapWebRequestDecision.Allowed -> callbacks.postExternalMapResult(
                if (callbacks.isAuthorizedExternalMapUri(decision.uri)) {
                    // An allowed URI is launched only if the callback authorizes it; otherwise a
                    // Blocked result is posted for its provider.
                    externalMapLauncher.launch(decision.uri)
                } else {
                    ExternalMapLaunchResult(
                        decision.uri.provider,
                        ExternalMapLaunchStatus.Blocked,
                    )
                },
            )

            is ExternalMapWebRequestDecision.Rejected ->
                callbacks.postExternalMapResult(decision.result)

            ExternalMapWebRequestDecision.NotExternal -> Unit
        }
        return true
    }

    /**
     * This older overload has no request details, so it only allows the route map document and
     * launches nothing.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        !isExactRouteMapDocument(url)

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        val url = request.url.toString()
        return when {
            // A matching asset the loader cannot serve gets the blocked response instead of
            // reaching the network.
            isAllowedRouteMapAsset(url) -> assetLoader.shouldInterceptRequest(request.url)
                ?: blockedResponse()
            // With no override, null lets the WebView fetch the Tianditu resource itself.
            isAllowedTiandituResource(url) ->
                tiandituResourceOverride?.invoke(request)
            else -> blockedResponse()
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceErrorCompat,
    ) {
        // Subresource failures are ignored; only a failed main document is fatal.
        if (request.isForMainFrame) callbacks.fail("地图页面加载失败，请重试。")
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (request.isForMainFrame) callbacks.fail("地图页面返回异常状态，请重试。")
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        // Every certificate error is refused.
        handler.cancel()
        callbacks.fail("地图资源证书校验失败。")
    }

    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        callbacks.fail("地图渲染进程已退出，请重试。")
        // Returning true marks the renderer loss as handled, so the app process is not killed.
        return true
    }
}
