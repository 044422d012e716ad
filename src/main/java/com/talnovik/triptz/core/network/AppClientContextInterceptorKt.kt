/*
 * Header names and default platform that AppClientContextInterceptor sets on each request it
 * intercepts.
 */
package com.talnovik.triptz.core.network

internal const val TRIPTZ_PLATFORM_HEADER = "X-Triptz-Platform"
internal const val TRIPTZ_VERSION_CODE_HEADER = "X-Triptz-Version-Code"
internal const val TRIPTZ_VERSION_NAME_HEADER = "X-Triptz-Version-Name"
internal const val ANDROID_CLIENT_PLATFORM = "android"
