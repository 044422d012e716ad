/*
 * Opens an external map app for a URI in three steps: it checks that the provider's package is
 * installed, checks that the package can handle the URI, and then starts it. Each outcome maps to
 * a launch status. All platform calls go through ExternalMapPlatform, so tests can inject a fake
 * through forTesting.
 */
package com.talnovik.triptz.core.map.external

import android.content.Context

class ExternalMapIntentLauncher private constructor(private val platform: ExternalMapPlatform) : ExternalMapLauncher {
    /**
     * Wraps the application context so that the platform never holds an Activity.
     */
    constructor(context: Context) : this(AndroidExternalMapPlatform(context.applicationContext))

    override fun isInstalled(provider: ExternalMapProvider): Boolean =
        platform.isPackageInstalled(provider.packageName)

    override fun launch(uri: ExternalMapUri): ExternalMapLaunchResult {
        val provider = uri.provider
        // The early returns mean start runs only after both checks pass.
        if (!isInstalled(provider)) return ExternalMapLaunchResult(provider, ExternalMapLaunchStatus.NotInstalled)
        if (!platform.canHandle(provider.packageName, uri.value)) {
            return ExternalMapLaunchResult(provider, ExternalMapLaunchStatus.NoHandler)
        }
        // The when covers every start result one-to-one, so it needs no else branch.
        val status = when (platform.start(provider.packageName, uri.value)) {
            ExternalMapPlatformStartResult.Launched -> ExternalMapLaunchStatus.Launched
            ExternalMapPlatformStartResult.NoHandler -> ExternalMapLaunchStatus.NoHandler
            ExternalMapPlatformStartResult.Blocked -> ExternalMapLaunchStatus.Blocked
            ExternalMapPlatformStartResult.Failed -> ExternalMapLaunchStatus.Failed
        }
        return ExternalMapLaunchResult(provider, status)
    }

    /**
     * If validation fails, it returns InvalidUri with the factory's provider hint in place of a
     * validated provider.
     */
    fun launch(rawUri: String): ExternalMapLaunchResult {
        val validated = ExternalMapUriFactory.parseAndValidate(rawUri)
            ?: return ExternalMapLaunchResult(ExternalMapUriFactory.providerHint(rawUri), ExternalMapLaunchStatus.InvalidUri)
        return launch(validated)
    }

    companion object {
        fun forTesting(platform: ExternalMapPlatform) = ExternalMapIntentLauncher(platform)
    }
}
