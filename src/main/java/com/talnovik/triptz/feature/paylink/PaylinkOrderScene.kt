/*
 * Wraps an Int scene code so that passing a provider or status code in its place fails to compile.
 */
package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class PaylinkOrderScene(val value: Int)
