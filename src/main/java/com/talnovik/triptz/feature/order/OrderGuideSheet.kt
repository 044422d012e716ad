/*
 * Enumerates guide order sheet kinds; Benefits is currently the only one.
 */
package com.talnovik.triptz.feature.order

enum class OrderGuideSheet {
    Benefits
}
