package com.talnovik.triptz.feature.guide

import kotlinx.serialization.Serializable

/**
 * Detail of one withdrawal; no member is read yet.
 */
@Serializable
class GuideWithdrawalDetail
