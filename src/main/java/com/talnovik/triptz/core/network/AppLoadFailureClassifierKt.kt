/*
 * Helpers for the load failure classifier: causeChain flattens an error and its causes into a
 * list, and two predicates flag 503 maintenance replies and connection-level network errors.
 */
package com.talnovik.triptz.core.network

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import retrofit2.HttpException

internal fun Throwable.causeChain(): List<Throwable> {
    val result = mutableListOf<Throwable>()
    var current: Throwable? = this
    // Stops at 16 entries or at a repeat by identity, so a cyclic chain ends; e.g. A→B→A yields
    // [A, B].
    while (current != null && result.size < 16 && result.none { it === current }) {
        result += current
        current = current.cause
    }
    return result
}

internal fun Throwable.isExplicitMaintenanceFailure(): Boolean =
    when (this) {
        is ServiceMaintenanceException -> true
        is ApiException -> code == 503
        is HttpException -> code() == 503
        else -> false
    }

internal fun Throwable.isExplicitNetworkFailure(): Boolean =
    when (this) {
        is UnknownHostException,
        is ConnectException,
        is NoRouteToHostException,
        -> true

        else -> false
    }
