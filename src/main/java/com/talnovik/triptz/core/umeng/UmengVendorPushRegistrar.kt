package com.talnovik.triptz.core.umeng

import android.content.Context

/**
 * A no-op registration hook: register ignores its context and returns Unit.
 */
object UmengVendorPushRegistrar {
    /** Vendor push channels (Xiaomi, Huawei, ...) are not bundled, so none is registered. */
    fun register(context: Context) = Unit
}
