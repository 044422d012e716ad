/*
 * Provides a private helper for rethrowing a caught Throwable from an expression position without
 * wrapping it.
 */
package com.talnovik.triptz.ui.app

/**
 * Declared to return RuntimeException but never returns, because it always throws the given
 * Throwable unchanged. Callers can write "throw rethrow(t)" so Kotlin treats the call as
 * terminating, without wrapping checked exceptions or losing the original type and stack trace.
 */
private fun rethrow(thrown: Throwable): RuntimeException {
    throw thrown
}
