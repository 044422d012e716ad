package com.talnovik.triptz.core.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.talnovik.triptz.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EncryptedPreferencesTokenStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @Test
    fun savedSessionIsReadBackEncryptedByANewInstance() {
        assertTrue(EncryptedPreferencesTokenStore(context).saveAuthenticatedSession("access-1", "refresh-1", "user-7", 3L))

        val restored = EncryptedPreferencesTokenStore(context).readSession()

        assertEquals(PersistedAuthSession("access-1", "refresh-1", "user-7", 3L, isAtomicRecord = true), restored)
        val stored = context.getSharedPreferences("triptz_secure_tokens", Context.MODE_PRIVATE).all
        assertFalse(stored.keys.any { "access" in it } || stored.values.any { "access-1" in it.toString() })
    }
}
