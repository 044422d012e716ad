/*
 * Enumerates the booking actions a guide-center booking preview can carry.
 */
package com.talnovik.triptz.feature.guide

enum class GuideCenterBookingAction {
    Accept,
    StartService,
    CompleteService,
    ViewOnly,
}
