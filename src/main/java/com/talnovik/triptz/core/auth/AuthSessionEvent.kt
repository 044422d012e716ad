/*
 * Session event type; Unauthorized is the only event declared here.
 */
package com.talnovik.triptz.core.auth

sealed interface AuthSessionEvent {
    data object Unauthorized : AuthSessionEvent
}
