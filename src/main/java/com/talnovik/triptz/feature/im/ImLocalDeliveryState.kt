/*
 * Serializable enum with three delivery states: Sent, Sending and Failed.
 */
package com.talnovik.triptz.feature.im

import kotlinx.serialization.Serializable

@Serializable
enum class ImLocalDeliveryState {
    Sent,
    Sending,
    Failed,
}
