/*
 * Fetches legal documents and consent data through AppDocumentApi and attaches the same fixed
 * platform, version code and version name from the companion object to every request. Fetched
 * responses go through requireData, and the consent list and status also go through
 * requireCanonicalRequiredConsents. Accepting consents posts the revision ids and only checks the
 * response for success.
 */
package com.talnovik.triptz.feature.appdocuments

import com.talnovik.triptz.core.network.requireSuccess

class AppDocumentRepository(
    private val api: AppDocumentApi,
) {
    /**
     * Internal, unlike the other calls; looks up a single document by the link's documentKey.
     */
    internal suspend fun getOpenDocument(link: AppDocumentLink): OpenAppDocumentDetail =
        api.getOpenDocument(key = link.documentKey, platform = API_PLATFORM, versionCode = OS_MAJOR_VERSION, versionName = APP_VERSION).requireData()

    suspend fun getRequiredConsents(): List<OpenAppDocumentDetail> =
        api.getRequiredConsents(platform = API_PLATFORM, versionCode = OS_MAJOR_VERSION, versionName = APP_VERSION).requireData().requireCanonicalRequiredConsents()

    suspend fun getConsentStatus(): LegalConsentStatus =
        api.getConsentStatus(platform = API_PLATFORM, versionCode = OS_MAJOR_VERSION, versionName = APP_VERSION).requireData().requireCanonicalRequiredConsents()

    /**
     * Returns Unit: the response is checked with requireSuccess and is not otherwise read.
     */
    suspend fun acceptConsents(revisionIds: List<String>) {
        api.acceptConsents(
            AcceptLegalConsentsRequest(
                revisionIds = revisionIds,
                appVersion = APP_VERSION,
                versionCode = OS_MAJOR_VERSION,
            ),
        ).requireSuccess()
    }

    companion object {
        private const val API_PLATFORM = "android"
        /**
         * Sent as versionCode in every request, including the accept body.
         */
        private const val OS_MAJOR_VERSION = 13
        private const val APP_VERSION = "1.1.10"
    }
}
