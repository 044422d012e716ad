package com.talnovik.triptz.feature.order

import kotlinx.serialization.Serializable

/**
 * Detail of one of the user's orders; no member is read yet.
 */
@Serializable
class CustomerTradeOrderDetail
