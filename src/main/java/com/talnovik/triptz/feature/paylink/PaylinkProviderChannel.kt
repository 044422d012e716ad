/*
 * Wraps an Int channel code whose JSON form is the number alone, with no field name.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class PaylinkProviderChannel(val value: Int)
