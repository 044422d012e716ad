/*
 * Result of checking expected package hashes: either both trimmed values, or a message saying
 * which is missing.
 */
package com.talnovik.triptz.feature.update

sealed class AppUpdatePackageVerificationInputResult {
    data class Valid(
        val sha256: String,
        val signatureSha1: String
    ) : AppUpdatePackageVerificationInputResult()

    data class Missing(
        val message: String
    ) : AppUpdatePackageVerificationInputResult()
}
