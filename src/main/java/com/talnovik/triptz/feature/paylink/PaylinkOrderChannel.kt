package com.talnovik.triptz.feature.paylink

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Channel code of a paylink order, kept apart from the provider channel codes.
 */
@JvmInline
@Serializable
value class PaylinkOrderChannel(val value: Int)
