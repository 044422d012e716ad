/*
 * The three outcomes of checking a web request: not a map link, allowed with a validated URI, or
 * rejected.
 */
package com.talnovik.triptz.core.map.external

internal sealed interface ExternalMapWebRequestDecision {
    data object NotExternal : ExternalMapWebRequestDecision
    data class Allowed(val uri: ExternalMapUri) : ExternalMapWebRequestDecision
    data class Rejected(val result: ExternalMapLaunchResult) : ExternalMapWebRequestDecision
}
