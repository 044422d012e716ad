/*
 * Abstracts package lookup, intent resolution and activity start so that the launch logic can be
 * tested.
 */
package com.talnovik.triptz.core.map.external

interface ExternalMapPlatform {
    fun isPackageInstalled(packageName: String): Boolean
    fun canHandle(packageName: String, rawUri: String): Boolean
    fun start(packageName: String, rawUri: String): ExternalMapPlatformStartResult
}
