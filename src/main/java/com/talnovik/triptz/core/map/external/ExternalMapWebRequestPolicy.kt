/*
 * Sorts a URI requested inside a web page into not external, rejected or allowed. Navigation
 * checks run before the URI is parsed.
 */
package com.talnovik.triptz.core.map.external

internal fun evaluateExternalMapWebRequest(
    rawUri: String,
    isForMainFrame: Boolean,
    hasGesture: Boolean,
    isRedirect: Boolean,
): ExternalMapWebRequestDecision {
    // With no provider hint, the request is left alone and no other check runs.
    val provider = ExternalMapUriFactory.providerHint(rawUri)
        ?: return ExternalMapWebRequestDecision.NotExternal
    // A subframe, gesture-less or redirected navigation is Blocked even when the URI would parse.
    if (!isForMainFrame || !hasGesture || isRedirect) {
        return ExternalMapWebRequestDecision.Rejected(
            ExternalMapLaunchResult(provider, ExternalMapLaunchStatus.Blocked),
        )
    }
    // Parsing comes only after those checks pass, so a blocked bad URI reports Blocked, not
    // InvalidUri.
    val uri = ExternalMapUriFactory.parseAndValidate(rawUri)
        ?: return ExternalMapWebRequestDecision.Rejected(
            ExternalMapLaunchResult(provider, ExternalMapLaunchStatus.InvalidUri),
        )
    return ExternalMapWebRequestDecision.Allowed(uri)
}
