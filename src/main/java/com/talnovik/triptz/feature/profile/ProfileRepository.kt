/*
 * Loads and updates the signed-in user's profile through ProfileApi, keeping one cached copy in a
 * MemoryCacheStore under a single key with a 90-second lifetime. Profile updates and the avatar
 * and background uploads invalidate that entry after their API call, so the next getMyProfile goes
 * back to the server. Push-device calls go straight to the API without caching.
 */
package com.talnovik.triptz.feature.profile

import com.talnovik.triptz.core.cache.AuthenticatedStateCache
import com.talnovik.triptz.core.cache.MemoryCacheStore
import com.talnovik.triptz.core.network.MultipartUploadParts
import com.talnovik.triptz.core.network.requireSuccess

class ProfileRepository(
    private val api: ProfileApi,
    clock: () -> Long = { System.currentTimeMillis() },
) : AuthenticatedStateCache {
    // Entry age is measured with the injected clock, which defaults to System.currentTimeMillis.
    private val myProfileCache = MemoryCacheStore<String, MyProfileDetail>(clock)

    suspend fun getMyProfile(forceRefresh: Boolean = false): MyProfileDetail {
        return myProfileCache.load(
            key = MyProfileCacheKey,
            ttlMillis = ProfileCacheTtlMillis,
            forceRefresh = forceRefresh,
        ) {
            // This is the loader passed to load; requireData unwraps the API response before it is
            // cached.
            api.getMyProfile().requireData()
        }
    }

    // Reads the cache without any API call, and returns null when peek finds no entry.
    fun peekMyProfile(): MyProfileDetail? =
        myProfileCache.peek(MyProfileCacheKey)?.value

    fun isMyProfileFresh(): Boolean =
        myProfileCache.hasFresh(MyProfileCacheKey, ProfileCacheTtlMillis)

    override fun clearAuthenticatedState() {
        myProfileCache.clear()
    }

    suspend fun updateMyProfile(request: UpdateMyProfileRequest) {
        // If requireSuccess throws, the next line never runs and the cached profile stays as it
        // was.
        api.updateMyProfile(request).requireSuccess()
        myProfileCache.invalidate(MyProfileCacheKey)
    }

    suspend fun uploadAvatar(fileName: String, mimeType: String, bytes: ByteArray): MyProfileAvatarUploadResult {
        val parts = MultipartUploadParts.filePart(
            fileName = fileName,
            mimeType = mimeType,
            bytes = bytes,
        )
        // The also block invalidates only after requireData returns, and hands back the upload
        // result unchanged.
        return api.uploadAvatar(parts).requireData().also {
            myProfileCache.invalidate(MyProfileCacheKey)
        }
    }

    suspend fun uploadBackgroundImage(fileName: String, mimeType: String, bytes: ByteArray): MyProfileAvatarUploadResult {
        val parts = MultipartUploadParts.filePart(
            fileName = fileName,
            mimeType = mimeType,
            bytes = bytes,
        )
        return api.uploadBackgroundImage(parts).requireData().also {
            myProfileCache.invalidate(MyProfileCacheKey)
        }
    }

    suspend fun getMyPushDevices(): List<PushDeviceRegistration> =
        api.getMyPushDevices().requireData()

    suspend fun upsertMyPushDevice(request: UpsertPushDeviceRegistrationRequest): PushDeviceRegistration =
        api.upsertMyPushDevice(request).requireData()

    private companion object {
        const val MyProfileCacheKey = "me"
        const val ProfileCacheTtlMillis = 90_000L
    }
}
