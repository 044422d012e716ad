/*
 * Defines two launch splash variants, each holding the drawable resource id that the splash
 * decoding closure reads.
 */
package com.talnovik.triptz.ui.app

import androidx.annotation.DrawableRes

import com.talnovik.triptz.R

enum class LaunchSplashVariant(
    @DrawableRes val drawableRes: Int,
) {
    ScreenOpen1(R.drawable.launch_screen_open1),
    ScreenOpen2(R.drawable.launch_screen_open2),
    ;

}
