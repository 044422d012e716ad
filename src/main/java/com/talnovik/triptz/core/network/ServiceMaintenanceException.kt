/*
 * Unchecked exception that carries only an optional cause and no message.
 */
package com.talnovik.triptz.core.network

class ServiceMaintenanceException(
    cause: Throwable? = null,
) : RuntimeException(cause)
