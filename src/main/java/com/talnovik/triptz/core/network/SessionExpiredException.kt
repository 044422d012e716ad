package com.talnovik.triptz.core.network

import java.io.IOException

/**
 * IOException with no message; isSessionExpiredError counts every instance as expired, so
 * toUserMessage returns null for it.
 */
class SessionExpiredException : IOException()
