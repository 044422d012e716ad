/*
 * Applies a light Material3 color scheme built from TriptzColors to its content. There is no dark
 * scheme, so content is themed light whatever the system setting.
 */
package com.talnovik.triptz.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not listed keep lightColorScheme's defaults. White is paired with the green and error
 * roles, and textPrimary and textSecondary with the neutral surfaces.
 */
private val TriptzLightColorScheme = lightColorScheme(
    primary = TriptzColors.brandGreen,
    onPrimary = Color.White,
    primaryContainer = TriptzColors.brandGreenTint,
    onPrimaryContainer = TriptzColors.brandGreenDark,
    secondary = TriptzColors.brandGreenDark,
    onSecondary = Color.White,
    background = TriptzColors.backgroundSecondary,
    onBackground = TriptzColors.textPrimary,
    surface = TriptzColors.backgroundPrimary,
    onSurface = TriptzColors.textPrimary,
    surfaceVariant = TriptzColors.backgroundTertiary,
    onSurfaceVariant = TriptzColors.textSecondary,
    outline = TriptzColors.borderPrimary,
    outlineVariant = TriptzColors.borderLight,
    error = TriptzColors.danger,
    onError = Color.White,
)

@Composable
fun TriptzTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = TriptzLightColorScheme, content = content)
}
