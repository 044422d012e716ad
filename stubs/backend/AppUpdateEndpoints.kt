// Stands in for the app's backend: app releases, the update check and the package download.
package com.talnovik.triptz.stubs.backend

import java.security.MessageDigest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

enum class UpdateDistribution(val wireName: String) { Package("package"), Market("market"), AppStore("appStore") }

/** What the update check announces for a published release. */
data class PublishedUpdate(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String?,
    val sha256: String?,
    val fileSize: Long?,
    val signatureSha1: String?,
)

internal class AppUpdateEndpoints(private val baseUrl: () -> String) {
    private class Release(
        val versionCode: Int,
        val versionName: String,
        val releaseNotes: String,
        val distribution: UpdateDistribution,
        val minSupportedVersionCode: Int?,
        val packageBytes: ByteArray?,
        signatureSha1: String?,
        val marketUrl: String?,
    ) {
        val sha256 = packageBytes?.let(::sha256Hex)
        // The stand-in's package is not a signed APK and carries no certificate: unless one is named, the SHA-1 of its bytes
        // stands in for the signing certificate's, so the app's signature check (which reads the archive's certificate) refuses it.
        val signatureSha1 = signatureSha1 ?: packageBytes?.let { MessageDigest.getInstance("SHA-1").digest(it).joinToString("") { b -> "%02x".format(b) } }
    }

    private val releases = mutableListOf<Release>()

    fun register(router: Router) {
        router.get("api/open/app-updates/check") { call -> check(call.clientVersion(), call.requireQuery("packageName")) }
        router.getRaw("downloads/app-updates/{file}") { call ->
            val versionCode = call.path("file").removeSuffix(".apk").toIntOrNull()
            val bytes = releases.firstOrNull { it.versionCode == versionCode }?.packageBytes ?: notFound("安装包不存在")
            RawBody("application/vnd.android.package-archive", bytes)
        }
    }

    fun publish(
        versionCode: Int,
        versionName: String,
        releaseNotes: String,
        distribution: UpdateDistribution,
        minSupportedVersionCode: Int?,
        packageBytes: ByteArray,
        signatureSha1: String?,
    ): PublishedUpdate {
        require(versionCode > (releases.maxOfOrNull { it.versionCode } ?: 0)) { "versionCode must grow" }
        val release = Release(
            versionCode = versionCode,
            versionName = versionName,
            releaseNotes = releaseNotes,
            distribution = distribution,
            minSupportedVersionCode = minSupportedVersionCode,
            packageBytes = packageBytes.takeIf { distribution == UpdateDistribution.Package },
            signatureSha1 = signatureSha1,
            marketUrl = "market://details?id=$AppPackage".takeIf { distribution != UpdateDistribution.Package },
        )
        releases += release
        return PublishedUpdate(versionCode, versionName, release.downloadUrl(), release.sha256, release.packageBytes?.size?.toLong(), release.signatureSha1)
    }

    private fun check(client: ClientVersion, packageName: String): JsonObject {
        val latest = releases.lastOrNull()?.takeIf { client.platform == "android" && packageName == AppPackage }
        val newer = latest?.takeIf { it.versionCode > client.versionCode }
        // The highest floor any release set holds, so a later release without one does not lift it.
        val minSupported = releases.mapNotNull { it.minSupportedVersionCode }.maxOrNull()
        return buildJsonObject {
            put("hasUpdate", newer != null)
            put("forceUpdate", newer != null && client.versionCode < (minSupported ?: 0))
            if (latest != null) {
                put("latestVersionName", latest.versionName)
                put("latestVersionCode", latest.versionCode)
                put("minSupportedVersionCode", minSupported)
            }
            if (newer != null) {
                put("releaseNotes", newer.releaseNotes)
                put("distributionType", newer.distribution.wireName)
                put("downloadUrl", newer.downloadUrl())
                put("marketUrl", newer.marketUrl)
                put("sha256", newer.sha256)
                put("signatureSha1", newer.signatureSha1)
                put("fileSize", newer.packageBytes?.size)
            }
        }
    }

    private fun Release.downloadUrl(): String? = packageBytes?.let { "${baseUrl()}downloads/app-updates/$versionCode.apk" }

    private companion object {
        const val AppPackage = "com.talnovik.triptz"
    }
}
