/*
 * Failure categories a Tianditu service call can report, from consent and configuration through
 * network, size and response problems.
 */
package com.talnovik.triptz.core.map.tianditu

enum class TiandituServiceErrorCode {
    PrivacyConsentRequired,
    InvalidConfiguration,
    InvalidRequest,
    ApplicationReviewRejected,
    PermissionDenied,
    RateLimited,
    Timeout,
    Network,
    ResponseTooLarge,
    MalformedResponse,
    UnsupportedResponse,
    UpstreamFailure,
}
