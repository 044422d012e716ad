/*
 * Passes a downloaded APK to the system installer through a FileProvider content URI, or opens a
 * store or web link, starting both from the application context.
 */
package com.talnovik.triptz.feature.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

class AppUpdateInstaller(
  context: Context,
) {
  private val appContext = context.applicationContext

  fun installPackage(packageFile: File) {
    // The authority must match a provider declared by the app, and the file must be in a path it
    // exposes, or getUriForFile throws.
    val uri =
      FileProvider.getUriForFile(
        appContext,
        "${appContext.packageName}.appupdate.fileprovider",
        packageFile,
      )
    val intent =
      Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, PackageArchiveMimeType)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    appContext.startActivity(intent)
  }

  /**
   * 优先用 marketUrl（如 market:// 或 https 长链接）；失败则回退 [fallbackHttpsUrl]，
   * 仅接受 http/https 且与 marketUrl 不同的地址。
   */
  fun openMarketLink(
    marketUrl: String?,
    fallbackHttpsUrl: String? = null,
  ): Boolean {
    val primary = marketUrl?.trim()?.takeIf { it.isNotEmpty() }
    if (openUrl(primary)) return true

    // Tried only after the primary fails; it must be http(s) and differ from the trimmed primary.
    val fallback =
      fallbackHttpsUrl
        ?.trim()
        ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        ?.takeIf { it != primary }
    return openUrl(fallback)
  }

  private fun openUrl(url: String?): Boolean {
    if (url.isNullOrBlank()) return false
    // Failures such as no activity for the URI become false.
    return runCatching {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      appContext.startActivity(intent)
    }.isSuccess
  }

  private companion object {
    const val PackageArchiveMimeType = "application/vnd.android.package-archive"
  }
}
