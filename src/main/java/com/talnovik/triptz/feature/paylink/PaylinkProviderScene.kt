/*
 * Wraps an Int like PaylinkOrderScene but is a separate type, so the two cannot be swapped.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class PaylinkProviderScene(val value: Int)
