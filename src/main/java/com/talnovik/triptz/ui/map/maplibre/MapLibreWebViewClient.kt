/*
 * Locks a WebView that hosts the MapLibre map page. Top-level navigation is allowed only for the
 * map document itself. Every subresource request is either answered locally or blocked.
 * shouldInterceptRequest serves app assets through the asset loader and routes network resources
 * by initialization source, either to the OpenFreeMap interceptor or to the gateway override.
 * Main-frame load failures, SSL errors and render process exits are all reported through the
 * session's fail callback.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebResourceErrorCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

internal class MapLibreWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val resourceBaseUrl: String?,
    private val initializationSource: MapLibreInitializationSource,
    private val callbacks: MapLibreWebViewSession,
    private val gatewayResourceOverride: ((WebResourceRequest) -> WebResourceResponse?)?,
    private val termsUrl: String,
    private val privacyPolicyUrl: String,
    private val legalUrls: Set<String>,
    private val openFreeMapInterceptor: OpenFreeMapResourceInterceptor?,
    private val onOpenFreeMapResourceInterceptedForTest: (String) -> Unit,
    private val onOpenLegalUrl: (String) -> Unit,
) : WebViewClientCompat() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val requestUrl = request.url.toString()
        // Returning false lets the map document load in this WebView.
        if (request.isForMainFrame && isExactMapLibreDocument(requestUrl)) return false
        // A legal link is handed to onOpenLegalUrl only if it comes from a user gesture, is listed
        // and is authorized for this source; it never loads here, because every path but the one
        // above returns true.
        if (
            request.isForMainFrame &&
            request.hasGesture() &&
            requestUrl in legalUrls &&
            isAuthorizedMapLibreLegalNavigation(
                requestUrl,
                termsUrl = termsUrl,
                privacyPolicyUrl = privacyPolicyUrl,
                source = initializationSource,
            )
        ) {
            onOpenLegalUrl(requestUrl)
        }
        return true
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(
        view: WebView,
        url: String,
    ): Boolean = !isExactMapLibreDocument(url)

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // Only plain GET requests are served; other methods and redirects are refused before any
        // URL matching.
        if (request.method != "GET" || request.isRedirect) return blockedResponse()
        val requestUrl = request.url.toString()
        if (isAllowedMapLibreAppAsset(requestUrl)) {
            // If the asset loader finds no match, the request is blocked rather than going to the
            // network.
            return assetLoader.shouldInterceptRequest(request.url) ?: blockedResponse()
        }
        if (
            initializationSource == MapLibreInitializationSource.OpenFreeMap &&
            isAllowedMapLibreOpenFreeMapResource(requestUrl)
        ) {
            // A non-null override wins over the interceptor, and its responses are not reported
            // below.
            gatewayResourceOverride?.invoke(request)?.let { return it }
            val response = openFreeMapInterceptor?.intercept(request) ?: blockedResponse()
            // Report successfully intercepted OpenFreeMap resources by family name.
            if (openFreeMapInterceptor != null && response.statusCode == 200) {
                requestUrl.openFreeMapResourceFamilyName()?.let { onOpenFreeMapResourceInterceptedForTest(it) }
            }
            return response
        }
        if (
            initializationSource == MapLibreInitializationSource.ManagedGateway &&
            isAllowedMapLibreGatewayResource(requestUrl, resourceBaseUrl)
        ) {
            // Gateway resources have no fallback loader, so without an override they are blocked.
            return gatewayResourceOverride?.invoke(request) ?: blockedResponse()
        }
        // URLs that match no allowed category for the current source end here.
        return blockedResponse()
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceErrorCompat,
    ) {
        // Subresource errors are ignored; only main-frame failures end the session.
        if (request.isForMainFrame) callbacks.fail("矢量地图页面加载失败，请重试。")
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse,
    ) {
        if (request.isForMainFrame) callbacks.fail("矢量地图页面返回异常状态，请重试。")
    }

    override fun onReceivedSslError(
        view: WebView,
        handler: SslErrorHandler,
        error: SslError,
    ) {
        // Cancelling refuses the certificate, so the load stops instead of proceeding.
        handler.cancel()
        callbacks.fail("矢量地图资源证书校验失败。")
    }

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail,
    ): Boolean {
        callbacks.fail("矢量地图渲染进程已退出，请重试。")
        // Returning true tells WebView the app handled the exit, so the app process is not killed
        // along with the renderer.
        return true
    }
}
