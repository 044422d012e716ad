package com.talnovik.triptz.feature.paylink

import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/** Numeric provider identifier. */
@JvmInline
@Serializable
public value class PaylinkProviderType(public val value: Int)
