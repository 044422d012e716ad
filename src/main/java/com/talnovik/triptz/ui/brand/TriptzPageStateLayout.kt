/*
 * Lists the size variants that TriptzPageState accepts for its layout.
 */
package com.talnovik.triptz.ui.brand

enum class TriptzPageStateLayout {
    Full,
    Section,
    Compact,
}
