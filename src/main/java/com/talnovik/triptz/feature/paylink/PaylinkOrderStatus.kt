/*
 * Typed Int status code that is inlined, so it usually needs no object allocation at runtime.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class PaylinkOrderStatus(val value: Int)
