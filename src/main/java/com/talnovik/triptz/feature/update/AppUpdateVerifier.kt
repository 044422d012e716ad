/*
 * Verifies a downloaded update package against expected values. requirePackageVerificationInputs
 * first turns the optional expected SHA-256 and signer SHA-1 into a Valid pair or a Missing
 * message. verifySha256 streams the file and compares its digest with the expected hex.
 * readApkSignatureSha1 reads the archive's signing certificate through PackageManager and returns
 * its SHA-1 in uppercase hex without separators, the same form normalizeSha1 gives an expected
 * value. The object holds no state.
 */
package com.talnovik.triptz.feature.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.os.Build
import java.io.File
import java.security.MessageDigest

object AppUpdateVerifier {
    fun normalizeSha1(value: String): String =
        value.filterNot { it == ':' || it.isWhitespace() }.uppercase()

    fun requirePackageVerificationInputs(
        sha256: String?,
        signatureSha1: String?
    ): AppUpdatePackageVerificationInputResult {
        // Blank values count as missing: "  " trims to "" and becomes null.
        val normalizedSha256 = sha256?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedSignatureSha1 = signatureSha1?.trim()?.takeIf { it.isNotEmpty() }

        return when {
            // SHA-256 is checked first, so when both values are absent only the integrity message
            // is returned.
            normalizedSha256 == null ->
                AppUpdatePackageVerificationInputResult.Missing("安装包完整性校验信息缺失，请稍后重试")

            normalizedSignatureSha1 == null ->
                AppUpdatePackageVerificationInputResult.Missing("安装包签名校验信息缺失，请稍后重试")

            else ->
                AppUpdatePackageVerificationInputResult.Valid(
                    sha256 = normalizedSha256,
                    signatureSha1 = normalizedSignatureSha1
                )
        }
    }

    fun verifySha256(file: File, expected: String): Boolean {
        // An expected "ab:cd ef" becomes "ABCDEF", so lowercase or colon-separated input still
        // matches the uppercase digest.
        val normalized = normalizeHex(expected)
        // A blank expected value, or a path that is missing or is a directory, yields false
        // without hashing.
        if (normalized.isBlank() || !file.isFile) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            // The file is hashed in chunks rather than loaded whole, and only the bytes actually
            // read go into the digest because the last chunk may be partial.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHexUppercase() == normalized
    }

    fun readApkSignatureSha1(context: Context, apkFile: File): String? {
        val packageManager = context.packageManager
        // Null when the archive cannot be parsed or carries no signing data.
        val packageInfo = getArchivePackageInfo(packageManager, apkFile) ?: return null
        val signingInfo: SigningInfo = packageInfo.signingInfo ?: return null
        // Only the first certificate of the chosen signer list is fingerprinted.
        val signer = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
        } else {
            signingInfo.signingCertificateHistory
        }?.firstOrNull() ?: return null
        // The fingerprint covers the certificate's encoded bytes.
        val digest = MessageDigest.getInstance("SHA-1").digest(signer.toByteArray())
        return normalizeSha1(digest.toHexUppercase())
    }

    private fun normalizeHex(value: String): String =
        value.filterNot { it == ':' || it.isWhitespace() }.uppercase()

    /**
     * Each byte becomes two uppercase hex digits. A negative byte such as -1 gives "FF", so a
     * SHA-256 digest yields 64 characters.
     */
    private fun ByteArray.toHexUppercase(): String =
        joinToString(separator = "") { byte -> "%02X".format(byte) }

    /**
     * Android 13 and later take the PackageInfoFlags overload. Older versions need the deprecated
     * int-flags one, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun getArchivePackageInfo(packageManager: PackageManager, apkFile: File): PackageInfo? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageArchiveInfo(
                apkFile.absolutePath,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            )
        } else {
            packageManager.getPackageArchiveInfo(
                apkFile.absolutePath,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
        }
}
