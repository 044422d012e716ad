/*
 * Lets the route map web view client post external map launch results, check URI authorization and
 * report fatal failures.
 */
package com.talnovik.triptz.ui.map.tianditu

import com.talnovik.triptz.core.map.external.ExternalMapLaunchResult
import com.talnovik.triptz.core.map.external.ExternalMapUri

internal interface RouteMapWebViewCallbacks {
    fun postExternalMapResult(result: ExternalMapLaunchResult)

    fun isAuthorizedExternalMapUri(uri: ExternalMapUri): Boolean

    fun fail(message: String)
}
