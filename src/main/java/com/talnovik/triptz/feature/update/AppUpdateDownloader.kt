/*
 * Downloads an update APK over HTTP into an app-updates folder under the cache directory, reports
 * byte progress, and returns the finished file. A per-version mutex makes calls for the same
 * versionCode run one at a time, and a guard mutex protects the map that holds these mutexes. The
 * locked work runs on the IO dispatcher: it removes other versions' files, streams the body into a
 * .tmp file, checks its size and moves it to <versionCode>.apk.
 */
package com.talnovik.triptz.feature.update

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class AppUpdateDownloader(
  private val cacheDir: File,
  private val okHttpClient: OkHttpClient,
) {
  /** 同一版本同一时间只允许一个下载，避免并发写同一个 .tmp */
  private val downloadLocksGuard = Mutex()
  private val downloadLocks = mutableMapOf<Int, Mutex>()

  constructor(
    context: Context,
    okHttpClient: OkHttpClient,
  ) : this(
    cacheDir = context.applicationContext.cacheDir,
    okHttpClient = okHttpClient,
  )

  suspend fun downloadPackage(
    downloadUrl: String,
    versionCode: Int,
    expectedFileSize: Long? = null,
    onProgress: (AppUpdateDownloadProgress) -> Unit = {},
  ): File {
    // The guard is held only while the per-version mutex is found or created, so different
    // versions download in parallel while two calls for version 42 wait on each other.
    val mutex = downloadLocksGuard.withLock {
      downloadLocks.getOrPut(versionCode) { Mutex() }
    }
    return mutex.withLock {
      downloadPackageLocked(
        downloadUrl = downloadUrl,
        versionCode = versionCode,
        expectedFileSize = expectedFileSize,
        onProgress = onProgress,
      )
    }
  }

  private suspend fun downloadPackageLocked(
    downloadUrl: String,
    versionCode: Int,
    expectedFileSize: Long?,
    onProgress: (AppUpdateDownloadProgress) -> Unit,
  ): File =
    withContext(Dispatchers.IO) {
      val updateDir = File(cacheDir, UpdateCacheDirectory).apply { mkdirs() }
      val tempFile = File(updateDir, "$versionCode.apk.tmp")
      val targetFile = File(updateDir, "$versionCode.apk")

      // Other versions' files go first; this version's two names are kept by that step and then
      // deleted on the next lines, so every call starts fresh.
      clearStaleCache(updateDir, keepVersionCode = versionCode)
      tempFile.delete()
      targetFile.delete()

      val response =
        okHttpClient
          .newCall(
            Request
              .Builder()
              .url(downloadUrl)
              .build(),
          ).execute()

      response.use {
        if (!it.isSuccessful) {
          throw IOException("下载安装包失败（${it.code}）")
        }

        val body = it.body ?: throw IOException("下载安装包内容为空")
        // A missing content type passes, and only text, HTML, JSON or XML types are rejected, so
        // an error page sent with a success status is not saved as a package.
        if (body.contentType().isClearlyNotApk()) {
          throw IOException("下载地址返回的不是 Android 安装包，请稍后重试")
        }
        // An unknown length (-1) or a zero length becomes null, so progress reports carry no
        // total.
        val totalBytes = body.contentLength().takeIf { size -> size > 0L }
        var downloadedBytes = 0L
        onProgress(AppUpdateDownloadProgress(loadedBytes = 0L, totalBytes = totalBytes))

        body.byteStream().use { input ->
          FileOutputStream(tempFile).use { output ->
            val buffer = ByteArray(8192)
            while (true) {
              val bytesRead = input.read(buffer)
              if (bytesRead < 0) break
              output.write(buffer, 0, bytesRead)
              downloadedBytes += bytesRead
              onProgress(
                AppUpdateDownloadProgress(
                  loadedBytes = downloadedBytes,
                  totalBytes = totalBytes,
                ),
              )
            }
          }
        }
      }

      // Checked only for a positive expected size, e.g. expected 1048576 with 1048000 bytes on
      // disk deletes the temp file and fails.
      expectedFileSize?.takeIf { it > 0L }?.let { expected ->
        if (tempFile.length() != expected) {
          tempFile.delete()
          throw IOException("安装包大小与发布信息不一致，请重新下载")
        }
      }

      if (!tempFile.renameTo(targetFile)) {
        // 跨文件系统等情况 renameTo 可能失败，退化为复制再删除
        tempFile.copyTo(targetFile, overwrite = true)
        tempFile.delete()
      }

      // Both values come from the final file, so the last report reads complete even when
      // totalBytes was null.
      onProgress(
        AppUpdateDownloadProgress(
          loadedBytes = targetFile.length(),
          totalBytes = targetFile.length(),
        ),
      )
      targetFile
    }

  /** 清空更新下载缓存目录 */
  suspend fun clearAllCache() =
    withContext(Dispatchers.IO) {
      // Every entry is removed, not only APK files; a missing folder gives a null list and nothing
      // happens.
      File(cacheDir, UpdateCacheDirectory)
        .listFiles()
        ?.forEach { file -> runCatching { file.delete() } }
    }

  private fun clearStaleCache(
    updateDir: File,
    keepVersionCode: Int,
  ) {
    // With keepVersionCode 7, 6.apk is deleted while 7.apk, 7.apk.tmp and any file without an APK
    // suffix stay.
    val keepNames = setOf("$keepVersionCode.apk", "$keepVersionCode.apk.tmp")
    updateDir.listFiles()?.forEach { file ->
      if (file.name !in keepNames &&
        (
          file.name.endsWith(".apk") ||
            file.name.endsWith(".apk.tmp")
        )
      ) {
        runCatching { file.delete() }
      }
    }
  }

  private companion object {
    const val UpdateCacheDirectory = "app-updates"
  }
}

private fun MediaType?.isClearlyNotApk(): Boolean {
  if (this == null) return false
  return type.equals("text", ignoreCase = true) ||
    subtype.contains("html", ignoreCase = true) ||
    subtype.contains("json", ignoreCase = true) ||
    subtype.contains("xml", ignoreCase = true)
}
