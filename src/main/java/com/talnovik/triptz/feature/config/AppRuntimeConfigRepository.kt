/*
 * Fetches the Android config with fixed platform and version values, then unwraps it through
 * requireData.
 */
package com.talnovik.triptz.feature.config

class AppRuntimeConfigRepository(private val api: AppRuntimeConfigApi) {
    suspend fun getAndroidConfig(): AppRuntimeConfig {
        return api.getAndroidConfig("android", 13, "1.1.10").requireData()
    }
}
