/*
 * Draws a full-screen launch splash that starts as a plain background Box and switches to the
 * decoded bitmap once produceState supplies it. Two remembered flags drive the exit: isFinishing
 * sends the alpha animation toward 0, and isVisible removes the overlay from composition.
 * finishSplash sets them in that order, with a fixed wait between, and then calls the callback.
 * decodeLaunchSplashBitmap decodes a drawable on the IO dispatcher so the main thread is not
 * blocked.
 */
package com.talnovik.triptz.ui.app

import android.content.res.Resources
import android.graphics.BitmapFactory
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.talnovik.triptz.ui.theme.TriptzColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The launch splash: shows [variant]'s art until the home launch is ready, then fades out. */
@Composable
internal fun LaunchSplashOverlay(
    variant: LaunchSplashVariant,
    isReady: Boolean,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    val isFinishing = remember { mutableStateOf(false) }
    val isVisible = remember { mutableStateOf(true) }
    // Wrapping the callback lets the delayed call reach the latest onFinished, even if the caller
    // passes a new lambda, without restarting the effect.
    val currentOnFinished = rememberUpdatedState(onFinished)
    // Keyed on variant, so a new variant restarts the producer, and the previous bitmap stays
    // shown until the new value replaces it.
    val bitmap = produceState<ImageBitmap?>(null, variant) {
        value = LaunchSplashOverlayLaunchSplashOverlayDecodedBitmapClosure1x1x1(context, variant)(this)
    }
    LaunchedEffect(isReady) {
        if (isReady) LaunchSplashOverlayLaunchSplashOverlayClosure2x1x1x1x1(isFinishing, isVisible, currentOnFinished)(this)
    }
    val alpha = animateFloatAsState(if (isFinishing.value) 0f else 1f, label = "launch-splash-alpha")
    if (!isVisible.value) return
    val modifier = Modifier.fillMaxSize().alpha(alpha.value).background(TriptzColors.backgroundSecondary).testTag("launch-splash")
    bitmap.value?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop) }
        ?: androidx.compose.foundation.layout.Box(modifier)
}

/** Fades the splash out, hides it, then reports that it finished. */
internal suspend fun finishSplash(
    isFinishing: MutableState<Boolean>,
    isVisible: MutableState<Boolean>,
    currentOnFinished: State<() -> Unit>,
) {
    isFinishing.value = true
    // The wait keeps the overlay in composition while the alpha animates toward 0; isVisible is
    // cleared only afterwards, so the fade is not cut off.
    delay(SplashFadeMillis)
    isVisible.value = false
    currentOnFinished.value()
}

internal suspend fun decodeLaunchSplashBitmap(resources: Resources, @DrawableRes drawableRes: Int): ImageBitmap =
    withContext(Dispatchers.IO) { BitmapFactory.decodeResource(resources, drawableRes).asImageBitmap() }

private const val SplashFadeMillis = 300L
