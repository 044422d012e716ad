package com.talnovik.triptz.core.map.place

/** Place operations with the value sent over the wire. */
enum class RouteMapPlaceOperation(val wireValue: String) {
    /**
     * The wire value, not the enum name, is what gets sent, so renaming an entry leaves the
     * protocol unchanged.
     */
    Search("search"),
    Nearby("nearby"),
    Reverse("reverse"),
}
