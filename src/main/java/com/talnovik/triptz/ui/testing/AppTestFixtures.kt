package com.talnovik.triptz.ui.testing

import androidx.compose.runtime.staticCompositionLocalOf

/** True when the app runs as a UI-test shell; screens may then show their fixture data. */
val LocalAppTestFixturesEnabled = staticCompositionLocalOf { false }
