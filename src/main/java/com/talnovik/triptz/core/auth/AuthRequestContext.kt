/*
 * Pairs an auth generation number with a possibly absent session snapshot.
 */
package com.talnovik.triptz.core.auth

data class AuthRequestContext(
    val authGeneration: Long,
    val sessionSnapshot: AuthSessionSnapshot?
)
