// Stands in for the app's backend: the Android runtime config (the route map is on only with a Tianditu key set, or on MapLibre over OpenFreeMap when asked).
package com.talnovik.triptz.stubs.backend

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal class RuntimeConfigEndpoints(private val routeMapApiKey: () -> String?, private val onOpenFreeMap: () -> Boolean) {
    fun register(router: Router) {
        router.get("api/open/app-runtime-config/android") { call ->
            if (call.clientVersion().platform != "android") badRequest("客户端平台与配置不匹配")
            androidConfig()
        }
    }

    private fun androidConfig(): JsonObject = buildJsonObject {
        putJsonObject("map") {
            put("provider", "amap")
            put("enabled", false)
        }
        putJsonObject("compliance") {
            put("icpFilingUrl", "https://beian.miit.gov.cn/")
            put("officialBaseUrl", AppDocumentEndpoints.OfficialSite)
            put("accountDeletionPath", "/legal/account-deletion/")
            put("privacyPolicyPath", "/legal/privacy-policy/")
            put("userServiceAgreementPath", "/legal/user-service-agreement/")
            put("thirdPartySdkListPath", "/legal/third-party-sdk-list/")
            put("personalInformationListPath", "/legal/personal-information-list/")
            put("communityGuidelinesPath", "/legal/community-guidelines/")
            put("contactPath", "/legal/contact/")
        }
        val apiKey = routeMapApiKey()
        if (onOpenFreeMap()) {
            putJsonObject("routeMap") {
                put("provider", "maplibre")
                put("enabled", true)
                putJsonObject("mapLibre") {
                    put("enabled", true)
                    put("source", "openfreemap")
                    put("styleVersion", "triptz-openfreemap-liberty-v1")
                    put("resourceBaseUrl", "https://tiles.openfreemap.org/")
                    put("geometryCoordinateReference", "wgs84")
                    put("tileSchemaVersion", "openmaptiles-v3")
                    put("attributionText", "OpenFreeMap © OpenMapTiles Data from OpenStreetMap")
                    put("termsUrl", "https://openfreemap.org/tos/")
                    put("privacyPolicyUrl", "https://openfreemap.org/privacy/")
                }
                // Place search on this map goes through the backend's place gateway (api/me/route-map/places).
                putJsonObject("search") {
                    put("provider", "gateway")
                    put("enabled", true)
                    put("coordinateReference", "wgs84")
                }
            }
            return@buildJsonObject
        }
        putJsonObject("routeMap") {
            put("provider", "tianditu")
            put("enabled", apiKey != null)
            put("apiKey", apiKey)
            putJsonObject("search") {
                put("provider", "tianditu")
                put("enabled", apiKey != null)
                put("coordinateReference", "tianditu")
            }
        }
    }
}
