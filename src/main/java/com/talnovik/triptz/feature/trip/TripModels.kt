/*
 * Turns amounts into money text rounded to cents; formatTripMoney adds a yen sign.
 */
package com.talnovik.triptz.feature.trip

import java.math.BigDecimal
import java.math.RoundingMode

fun formatTripMoney(amount: Double): String =
    "¥" + formatTripMoneyNumber(amount)

fun formatTripMoneyNumber(amount: Double): String {
    val rounded = Math.round(amount * 100.0) / 100.0
    // Whole results print without decimals: 12.004 gives 12, while 3.50 gives 3.5.
    return if (rounded % 1.0 == 0.0) {
        rounded.toLong().toString()
    } else {
        BigDecimal(rounded).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    }
}
