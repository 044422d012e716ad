package com.talnovik.triptz.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the app client context (platform, version code and version name) to every request.
 *
 * These headers identify the packaged client, not a device, user, or request.
 */
class AppClientContextInterceptor(
    platform: String = ANDROID_CLIENT_PLATFORM,
    private val versionCode: Int = 13,
    versionName: String = "1.1.10",
) : Interceptor {
    /**
     * Normalized before validation, so " Android " is accepted and sent as "android".
     */
    private val platform = platform.trim().lowercase()
    private val versionName = versionName.trim()

    init {
        require(PlatformPattern.matches(this.platform))
        require(versionCode > 0)
        // Checked after trimming, so a name of only spaces is rejected at construction.
        require(this.versionName.isNotBlank() && this.versionName.length <= 50)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any value already set, so a caller cannot send a conflicting client
        // context.
        val request = chain.request().newBuilder()
            .header(TRIPTZ_PLATFORM_HEADER, platform)
            .header(TRIPTZ_VERSION_CODE_HEADER, versionCode.toString())
            .header(TRIPTZ_VERSION_NAME_HEADER, versionName)
            .build()

        return chain.proceed(request)
    }

    private companion object {
        /**
         * One leading letter or digit plus up to 29 more characters, so at most 30 in total.
         */
        val PlatformPattern = Regex("^[a-z0-9][a-z0-9._-]{0,29}$")
    }
}
