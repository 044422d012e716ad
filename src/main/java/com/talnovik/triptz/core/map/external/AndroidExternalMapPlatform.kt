/*
 * Checks for and opens external map apps through Android's PackageManager and startActivity. Each
 * call builds a fresh ACTION_VIEW intent pinned to one package. Failures come back as false or a
 * start-result value instead of exceptions.
 */
package com.talnovik.triptz.core.map.external

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

internal class AndroidExternalMapPlatform(private val context: Context) : ExternalMapPlatform {
    private val packageManager: PackageManager = context.packageManager

    /**
     * Android 13 and later need the flags overload. A missing package throws, which becomes false.
     * An installed but disabled app also returns false.
     */
    override fun isPackageInstalled(packageName: String): Boolean = runCatching {
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            packageManager.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0L))
        else
            @Suppress("DEPRECATION") packageManager.getApplicationInfo(packageName, 0)
        info.enabled
    }.getOrDefault(false)

    override fun canHandle(packageName: String, rawUri: String): Boolean = runCatching {
        createIntent(packageName, rawUri).resolveActivity(packageManager) != null
    }.getOrDefault(false)

    /**
     * ActivityNotFoundException and SecurityException are RuntimeException subclasses, so the
     * broad catch must stay last.
     */
    override fun start(packageName: String, rawUri: String): ExternalMapPlatformStartResult = try {
        context.startActivity(createIntent(packageName, rawUri))
        ExternalMapPlatformStartResult.Launched
    } catch (_: ActivityNotFoundException) {
        ExternalMapPlatformStartResult.NoHandler
    } catch (_: SecurityException) {
        ExternalMapPlatformStartResult.Blocked
    } catch (_: RuntimeException) {
        ExternalMapPlatformStartResult.Failed
    }

    /**
     * NEW_TASK lets a non-Activity context, such as the application context, start the activity.
     */
    private fun createIntent(packageName: String, rawUri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(rawUri)).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        setPackage(packageName)
    }
}
