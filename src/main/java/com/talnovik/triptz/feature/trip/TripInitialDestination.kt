/*
 * Enumerates thirteen starting destinations for trip navigation, including Empty and
 * SuppliesCreate.
 */
package com.talnovik.triptz.feature.trip

enum class TripInitialDestination {
    Empty,
    ArchivedWorkbench,
    Budget,
    Bills,
    Comments,
    Itinerary,
    Members,
    PublicInvite,
    Reference,
    Settlement,
    Supplies,
    SuppliesCreate,
    Workbench
}
