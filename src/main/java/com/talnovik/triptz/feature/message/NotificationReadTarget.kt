/*
 * Identifies what a read mutation covers: every notification or one id.
 */
package com.talnovik.triptz.feature.message

internal sealed interface NotificationReadTarget {
    data object All : NotificationReadTarget

    data class Single(val notificationId: String) : NotificationReadTarget
}
