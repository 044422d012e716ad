/*
 * Raw start outcomes, which the launcher maps one-to-one onto launch statuses.
 */
package com.talnovik.triptz.core.map.external

enum class ExternalMapPlatformStartResult { Launched, NoHandler, Blocked, Failed }
