/*
 * Bundles the inputs that replace the map's usual environment: consent and web message flags, a
 * source mode and a WebView factory, plus optional hooks.
 */
package com.talnovik.triptz.ui.map.maplibre

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * Each nullable field defaults to null, so a caller sets only the hooks it needs.
 */
internal data class MapLibreRouteMapTestOverride(
    val hasPrivacyConsent: Boolean,
    val webMessageSupported: Boolean,
    val sourceMode: MapLibreInitializationMode,
    val initializationSource: MapLibreInitializationSource? = null,
    val webViewFactory: (Context) -> WebView,
    val gatewayResourceOverride: ((WebResourceRequest) -> WebResourceResponse)? = null,
    val openFreeMapTransportOverrideForTest: (() -> OpenFreeMapHttpTransport)? = null,
    val onReadyEvidence: ((MapLibreProtocolEvent.Ready) -> Unit)? = null,
    val onFailureEvidence: ((String) -> Unit)? = null,
)
