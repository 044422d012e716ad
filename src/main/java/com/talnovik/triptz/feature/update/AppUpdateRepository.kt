/*
 * Asks the update API whether a newer Android build exists for the given version and package, and
 * returns the check result unwrapped by requireData.
 */
package com.talnovik.triptz.feature.update

class AppUpdateRepository(
    private val api: AppUpdateApi
) {
    suspend fun checkAndroidUpdate(
        versionCode: Int,
        versionName: String,
        packageName: String
    ): AppUpdateCheckResult =
        api.checkUpdate(
            platform = "android",
            versionCode = versionCode,
            versionName = versionName,
            packageName = packageName
        ).requireData()
}
