/*
 * Application entry point: pre-initializes the Umeng SDK at startup and lazily builds one shared
 * AppContainer on first request.
 */
package com.talnovik.triptz

import android.app.Application
import com.talnovik.triptz.core.umeng.UmengSdkBootstrap
import com.talnovik.triptz.di.AppContainer

open class TriptzApplication : Application() {

    @Volatile
    private var cachedAppContainer: AppContainer? = null

    override fun onCreate() {
        super.onCreate()
        UmengSdkBootstrap.preInitialize(this)
    }

    fun getAppContainer(): AppContainer {
        // Double-checked locking: the volatile read skips the lock once built, and the inner check
        // stops two threads building two containers.
        return cachedAppContainer ?: synchronized(this) {
            cachedAppContainer ?: AppContainer(this).also { cachedAppContainer = it }
        }
    }
}
