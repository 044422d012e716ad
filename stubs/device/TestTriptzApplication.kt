// Stands in for the device's side of the Umeng push channel: Robolectric runs no `:channel` process.
package com.talnovik.triptz

import android.content.ComponentName
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric uses this class in place of [TriptzApplication] (a "Test" class beside the manifest's
 * application). A bind to the push SDK's channel service connects with that service's name and no
 * binder, so the SDK's dispatch fails as it does when the channel process is gone, instead of
 * Robolectric's default connection without a component name, which the SDK cannot log; and, as on
 * a device, unbinding does not call back onServiceDisconnected (the SDK unbinds again there).
 */
class TestTriptzApplication : TriptzApplication() {
    override fun onCreate() {
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, "com.taobao.accs.ChannelService"), null)
        shadowOf(this).setUnbindServiceCallsOnServiceDisconnected(false)
        super.onCreate()
    }
}
