/*
 * Wraps the auth and app-document APIs for SMS login: send a code, fetch the required consent
 * documents, then log in with the chosen consent revision ids. Each call passes the API envelope
 * through requireSuccess or requireData and returns a plain result.
 */
package com.talnovik.triptz.feature.auth

import com.talnovik.triptz.core.network.requireSuccess
import com.talnovik.triptz.feature.appdocuments.AppDocumentApi
import com.talnovik.triptz.feature.appdocuments.OpenAppDocumentDetail
import com.talnovik.triptz.feature.appdocuments.requireCanonicalRequiredConsents

/** Login business repository built on the API abstraction. */
class AuthRepository(
    private val api: AuthApi,
    private val appDocumentApi: AppDocumentApi,
) {
    /**
     * Sends only the phone number; the Unit result comes from requireSuccess on the envelope.
     */
    suspend fun sendSmsCode(phoneNumber: String): Unit =
        api.sendSmsCode(SendAppLoginSmsCodeRequest(phoneNumber)).requireSuccess()

    /**
     * The platform, versionCode and versionName literals equal the sourcePlatform, versionCode and
     * appVersion that login sends, so keep both sets in step.
     */
    suspend fun getRequiredConsents(): List<OpenAppDocumentDetail> =
        appDocumentApi.getRequiredConsents(
            platform = "android",
            versionCode = 13,
            versionName = "1.1.10",
        ).requireData().requireCanonicalRequiredConsents()

    /**
     * consentRevisionIds is forwarded as given, with no check here against getRequiredConsents.
     */
    suspend fun login(
        phoneNumber: String,
        code: String,
        consentRevisionIds: List<String>,
    ): LoginResult =
        api.login(
            AppSmsLoginRequest(
                phoneNumber = phoneNumber,
                code = code,
                consentRevisionIds = consentRevisionIds,
                sourcePlatform = "android",
                appVersion = "1.1.10",
                versionCode = 13,
            ),
        ).requireData()
}
