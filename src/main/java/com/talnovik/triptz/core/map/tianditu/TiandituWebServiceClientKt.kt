/*
 * Formats doubles as request text, either as minimal plain decimals or as fixed five-decimal
 * tokens with a dot separator.
 */
@file:JvmName("TiandituWebServiceClientKt")

package com.talnovik.triptz.core.map.tianditu

import java.math.BigDecimal
import java.util.Locale

/**
 * For example, 100.0 gives "100" and 116.40 gives "116.4", never exponent notation.
 */
internal fun Double.toApiNumber(): String =
    BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()

internal fun Double.coordinateToken(): String =
    String.format(Locale.US, "%.5f", this)
