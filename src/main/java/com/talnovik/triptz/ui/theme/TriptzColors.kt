/*
 * The app's colors as ARGB constants, used by the Material color scheme and directly by
 * components. Each base value is stored once. Every alias is a getter returning a base value, so
 * changing a base color changes all of its aliases.
 */
package com.talnovik.triptz.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App palette. The PascalCase and synonym members are aliases of the lowerCamel base colors, kept
 * so both spellings used by callers resolve to one value; a PascalCase alias whose getter would
 * clash on the JVM with its lowerCamel twin (getTextPrimary) gets its own JvmName.
 */
object TriptzColors {
    /**
     * Values are 0xAARRGGBB; the leading FF makes each color fully opaque.
     */
    val brandGreen = Color(0xFF0FA968)
    val brandGreenDark = Color(0xFF0B7A4B)
    val brandGreenLight = Color(0xFF34C98E)
    val brandGreenTint = Color(0xFFE7F7F0)

    val textPrimary = Color(0xFF1F2623)
    val textSecondary = Color(0xFF5F6B66)
    val textTertiary = Color(0xFF8A9590)

    val backgroundPrimary = Color.White
    val backgroundSecondary = Color(0xFFF8FAF9)
    val backgroundTertiary = Color(0xFFF1F5F3)

    val borderLight = Color(0xFFE3E9E6)
    val borderPrimary = Color(0xFFD5DDD9)

    val danger = Color(0xFFDC2626)
    val warning = Color(0xFFC2410C)
    val favorite = Color(0xFFE11D48)
    val like = Color(0xFFE8365A)

    /**
     * Several of these synonyms resolve to brandGreen, so they cannot drift apart.
     */
    val brandPrimary get() = brandGreen
    val accentPrimary get() = brandGreen
    val accentGreen get() = brandGreen
    val accentGreenLight get() = brandGreenLight
    val success get() = brandGreenDark
    val textMuted get() = textTertiary
    val fontAndIconDefault get() = textPrimary
    val buttonFace get() = brandGreenLight

    @get:JvmName("BrandGreen") val BrandGreen get() = brandGreen
    @get:JvmName("BrandGreenDark") val BrandGreenDark get() = brandGreenDark
    @get:JvmName("BrandGreenTint") val BrandGreenTint get() = brandGreenTint
    /**
     * Primary needs no JvmName because getPrimary clashes with no lowerCamel getter, and it
     * resolves through brandPrimary to brandGreen.
     */
    val Primary get() = brandPrimary
    @get:JvmName("TextPrimary") val TextPrimary get() = textPrimary
    @get:JvmName("TextSecondary") val TextSecondary get() = textSecondary
    @get:JvmName("TextTertiary") val TextTertiary get() = textTertiary
    @get:JvmName("BackgroundPrimary") val BackgroundPrimary get() = backgroundPrimary
    @get:JvmName("BackgroundSecondary") val BackgroundSecondary get() = backgroundSecondary
    @get:JvmName("BackgroundTertiary") val BackgroundTertiary get() = backgroundTertiary
    @get:JvmName("BorderLight") val BorderLight get() = borderLight
    @get:JvmName("Danger") val Danger get() = danger
    /**
     * Error likewise needs no JvmName and returns the same value as danger.
     */
    val Error get() = danger
    @get:JvmName("Favorite") val Favorite get() = favorite
    @get:JvmName("Like") val Like get() = like
}
