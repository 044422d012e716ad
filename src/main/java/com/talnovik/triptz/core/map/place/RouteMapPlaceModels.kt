package com.talnovik.triptz.core.map.place

import kotlin.math.round

// Rounds to seven decimal places (half to even).
fun Double.quantizeSevenDecimals(): Double {
    // Example: 1.23456785 scales to 12345678.5, rounds to 12345678, giving 1.2345678.
    return round(this * 10_000_000.0) / 10_000_000.0
}
