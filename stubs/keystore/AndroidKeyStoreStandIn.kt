// Stand-in for the device's keystore (AndroidKeyStore), which Robolectric lacks: plain in-memory AES keys.
package com.talnovik.triptz.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Covers what androidx.security-crypto 1.1.0 (MasterKey, MasterKeys) and Tink 1.8.0
 * (AndroidKeystoreKmsClient, AndroidKeystoreAesGcm) call: KeyStore.getInstance("AndroidKeyStore"),
 * load(null), containsAlias, getKey(alias, null), deleteEntry, and
 * KeyGenerator.getInstance("AES", "AndroidKeyStore").init(KeyGenParameterSpec).generateKey().
 * The keys are plain SecretKeySpecs, used by the JVM's own AES/GCM/NoPadding.
 */
object AndroidKeyStoreStandIn {
    private const val Name = "AndroidKeyStore"

    private class Entry(val key: SecretKey, val created: Date)

    /**
     * Kept only in this JVM's memory, so every key is gone when the run ends, while the device's
     * keystore keeps its keys on storage until they are deleted or the app is removed.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    /** Adds the provider once; replaces a stand-in left by another class loader (another Robolectric sandbox). */
    @Synchronized
    fun install() {
        val existing = Security.getProvider(Name)
        if (existing is StandInProvider) return
        if (existing != null) {
            if (existing.javaClass.name != StandInProvider::class.java.name) return
            Security.removeProvider(Name)
        }
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(Name, "1.0", "Stand-in for the device's AndroidKeyStore") {
        init {
            putService(object : Service(this, "KeyStore", Name, KeyStoreSpiImpl::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = KeyStoreSpiImpl()
            })
            // Only a KeyStore and an AES KeyGenerator are registered here, while the device's
            // AndroidKeyStore also offers RSA and EC key pair generators and HMAC key generators;
            // asking this provider for any of those by name fails with NoSuchAlgorithmException.
            putService(object : Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorSpi()
            })
        }
    }

    private class KeyStoreSpiImpl : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "$Name has no key store file to load" }
        }

        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

        override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

        override fun engineSize(): Int = entries.size

        override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey) { "only secret keys are kept" }
            entries[alias] = Entry(key, Date())
        }

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys are not supported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not supported")

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("$Name cannot be stored")
    }

    /** Generates an AES key of the spec's size and keeps it under the spec's alias, as the device does. */
    private class AesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            if (params !is KeyGenParameterSpec) {
                throw InvalidAlgorithmParameterException("$Name needs a KeyGenParameterSpec")
            }
            val keySize = params.keySize.takeIf { it != -1 } ?: 128
            if (keySize !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("unsupported AES key size $keySize")
            spec = params
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("$Name needs a KeyGenParameterSpec")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw IllegalStateException("$Name needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            // Only the alias and key size of the spec are used; its purposes, block modes,
            // paddings and authentication settings are ignored, while the device binds the key to
            // them and refuses any other use.
            val spec = checkNotNull(spec) { "not initialized" }
            val keySize = spec.keySize.takeIf { it != -1 } ?: 128
            // The key's bytes are readable through getEncoded, while a device's AndroidKeyStore
            // key never gives out its material (getEncoded returns null).
            val key = SecretKeySpec(ByteArray(keySize / 8).also(random::nextBytes), "AES")
            entries[spec.keystoreAlias] = Entry(key, Date())
            return key
        }
    }
}
