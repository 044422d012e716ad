/*
 * Defaults describe a logged-out, not yet restored state at generation zero with no user.
 */
package com.talnovik.triptz.core.auth

data class AuthSessionState(
    val isLoggedIn: Boolean = false,
    val hasRestored: Boolean = false,
    val authGeneration: Long = 0,
    val userIdentity: String? = null,
)
