/*
 * Cleans typed text into money and whole-percent strings by dropping characters they do not accept
 * rather than rejecting the input.
 */
package com.talnovik.triptz.feature.trip

fun sanitizeMoneyInput(raw: String, maxDecimals: Int = 2): String {
    if (raw.isEmpty()) return ""

    val builder = StringBuilder()
    var hasDot = false
    var decimalCount = 0

    raw.forEach { ch ->
        when {
            ch.isDigit() -> {
                if (hasDot) {
                    // Digits beyond maxDecimals after the dot are dropped, so "1.239" becomes
                    // "1.23".
                    if (decimalCount >= maxDecimals) return@forEach
                    decimalCount += 1
                }
                builder.append(ch)
            }

            // Only the first dot counts and a leading dot gains a zero, so ".5.1" becomes "0.51".
            ch == '.' && !hasDot -> {
                hasDot = true
                if (builder.isEmpty()) builder.append('0')
                builder.append('.')
            }
        }
    }

    return builder.toString()
}

fun sanitizeIntPercentInput(raw: String, min: Int = 0, max: Int = 100): String {
    val digits = raw.filter { it.isDigit() }
    if (digits.isEmpty()) return ""

    // A digit run too long for Long loses its last digit; otherwise values are clamped, so "150"
    // gives "100" and "007" gives "7".
    val value = digits.toLongOrNull() ?: return digits.dropLast(1)
    return value.coerceIn(min.toLong(), max.toLong()).toString()
}
