/*
 * Gives app startup a single entry point for Umeng pre-initialization, using a fresh
 * UmengSdkWrapper.
 */
package com.talnovik.triptz.core.umeng

import android.app.Application

object UmengSdkBootstrap {
    /** 应用启动时仅做友盟预初始化；正式初始化仍需隐私同意。 */
    fun preInitialize(app: Application) {
        UmengSdkWrapper(app).preInitialize()
    }
}
