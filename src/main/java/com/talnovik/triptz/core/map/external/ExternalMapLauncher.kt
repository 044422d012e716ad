/*
 * Defines launching and install checks. installedProviders keeps the enum's declaration order by
 * filtering into a LinkedHashSet.
 */
package com.talnovik.triptz.core.map.external

interface ExternalMapLauncher {
    fun installedProviders(): Set<ExternalMapProvider> = ExternalMapProvider.entries.filterTo(linkedSetOf()) { isInstalled(it) }
    fun isInstalled(provider: ExternalMapProvider): Boolean
    fun launch(uri: ExternalMapUri): ExternalMapLaunchResult
}
