/*
 * The failure kinds carried by RouteMapPlaceException: configuration, consent, request and
 * response checks, cancellation, and transport errors.
 */
package com.talnovik.triptz.core.map.place

enum class RouteMapPlaceErrorCode {
    NotConfigured,
    PrivacyConsentRequired,
    InvalidRequest,
    InvalidResponse,
    StaleResponse,
    Cancelled,
    Unauthorized,
    RateLimited,
    Timeout,
    Network,
    UpstreamFailure,
}
