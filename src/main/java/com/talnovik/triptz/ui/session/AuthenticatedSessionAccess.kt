/*
 * Pairs the signed-in owner, if any, with a check of whether an owner is still current.
 */
package com.talnovik.triptz.ui.session

import com.talnovik.triptz.core.auth.AuthSessionOwner

data class AuthenticatedSessionAccess(
    val owner: AuthSessionOwner?,
    val isCurrent: (AuthSessionOwner) -> Boolean,
)
