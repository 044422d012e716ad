/*
 * Formats an amount as a currency prefix plus a number rounded to cents, dropping decimals for
 * whole results: 12.004 gives 12, while 3.5 gives 3.50.
 */
package com.talnovik.triptz.core.format

import java.util.Locale

object CurrencyFormat {
    fun symbolOf(currency: String): String = if (currency.equals("CNY", ignoreCase = true)) "¥" else "$currency "

    fun formatAmount(amount: Double): String {
        val rounded = Math.round(amount * 100.0) / 100.0
        return if (rounded % 1.0 == 0.0) rounded.toLong().toString() else String.format(Locale.CHINA, "%.2f", rounded)
    }

    fun format(amount: Double, currency: String = "CNY"): String = symbolOf(currency) + formatAmount(amount)
}
