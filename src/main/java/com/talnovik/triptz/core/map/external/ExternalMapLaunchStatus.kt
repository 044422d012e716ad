/*
 * Lists every outcome a map launch can report to callers.
 */
package com.talnovik.triptz.core.map.external

enum class ExternalMapLaunchStatus { Launched, NotInstalled, InvalidUri, NoHandler, Blocked, Failed }
