/*
 * Gives an Int code its own type, which kotlinx serialization writes as just the number.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class PaylinkOrderProvider(val value: Int)
