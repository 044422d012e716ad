/*
 * A suspending function object whose invocation ignores the scope. It passes the captured
 * context's resources and the variant's drawable resource id to decodeLaunchSplashBitmap and
 * returns its ImageBitmap.
 */
package com.talnovik.triptz.ui.app

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.CoroutineScope

// Decodes the splash drawable of the given variant.
internal class LaunchSplashOverlayLaunchSplashOverlayDecodedBitmapClosure1x1x1(
    private val context: Context,
    private val variant: LaunchSplashVariant,
) : suspend (CoroutineScope) -> ImageBitmap {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap =
        decodeLaunchSplashBitmap(context.resources, variant.drawableRes)
}
