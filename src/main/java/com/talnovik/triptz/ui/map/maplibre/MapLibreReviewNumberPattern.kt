/*
 * Matches GS, a bracketed 20xx year, then 1–8 digits (not all zero) and 号.
 */
package com.talnovik.triptz.ui.map.maplibre

import kotlin.text.Regex

internal val MapLibreReviewNumberPattern: Regex =
    Regex("""^GS(?:\(20\d{2}\)|（20\d{2}）)(?!0+号$)\d{1,8}号$""")
