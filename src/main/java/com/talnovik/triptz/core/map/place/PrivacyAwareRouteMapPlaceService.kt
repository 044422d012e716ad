/*
 * Wraps another place service and forwards each call only after a consent check and an enabled
 * check pass. Otherwise it throws RouteMapPlaceException before the delegate is reached.
 */
package com.talnovik.triptz.core.map.place

class PrivacyAwareRouteMapPlaceService(
    private val delegate: RouteMapPlaceService,
    private val hasPrivacyConsent: () -> Boolean,
    private val enabled: () -> Boolean = { true },
) : RouteMapPlaceService {
    override suspend fun search(request: RouteMapPlaceSearchRequest): RouteMapPlaceSearchResponse {
        ensureAllowed()
        return delegate.search(request)
    }

    override suspend fun nearby(
        request: RouteMapPlaceNearbyRequest,
    ): RouteMapPlaceNearbyResponse {
        ensureAllowed()
        return delegate.nearby(request)
    }

    override suspend fun reverse(
        request: RouteMapPlaceReverseRequest,
    ): RouteMapPlaceReverseResponse {
        ensureAllowed()
        return delegate.reverse(request)
    }

    private fun ensureAllowed() {
        // Consent is checked first, so a service without consent that is also disabled reports
        // PrivacyConsentRequired.
        if (!hasPrivacyConsent()) {
            throw RouteMapPlaceException(RouteMapPlaceErrorCode.PrivacyConsentRequired, "请先同意隐私政策")
        }
        if (!enabled()) {
            throw RouteMapPlaceException(RouteMapPlaceErrorCode.NotConfigured, "地点搜索服务暂不可用")
        }
    }
}
