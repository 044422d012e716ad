/*
 * Two standalone text styles that set only size, line height and weight; all other attributes stay
 * unspecified.
 */
package com.talnovik.triptz.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object TriptzFonts {
    val smallRegular = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal)
    val bodyBold = TextStyle(fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold)
}
