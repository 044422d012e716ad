package com.talnovik.triptz.feature.update

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Plain client for the package download: no API interceptors or auth, so the download URL is
 * fetched as is.
 */
fun createAppUpdateDownloadHttpClient(): OkHttpClient =
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
