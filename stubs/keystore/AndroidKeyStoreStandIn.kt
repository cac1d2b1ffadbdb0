// STAND-IN for the device keystore, not the real one. Under Robolectric the app runs on a host
// JVM, which has no "AndroidKeyStore"; EncryptedSharedPreferences (AndroidNativeSessionStorage)
// needs it for its master key. This is a plain in-memory JCA provider registered under that name:
// its KeyGenerator makes AES keys for a KeyGenParameterSpec's alias and size, and its KeyStore
// holds them for the life of the JVM. Nothing is hardware-backed or persisted. It is compiled as a
// test source (pom: test-compile sourceDirs) and installed by installAndroidKeyStoreStandIn(),
// from the tests and from the start command under Robolectric.
package com.quadelia.world.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** Adds the stand-in once per JVM; a keystore that is already there is left as it is. */
fun installAndroidKeyStoreStandIn() {
    synchronized(Security::class.java) {
        if (Security.getProvider(ANDROID_KEY_STORE) == null) Security.addProvider(AndroidKeyStoreStandIn())
    }
}

private const val ANDROID_KEY_STORE = "AndroidKeyStore"
private val keys = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

class AndroidKeyStoreStandIn : Provider(ANDROID_KEY_STORE, "1.0", "in-memory stand-in for the device keystore") {
    init {
        putService(StandInService(this, "KeyStore", ANDROID_KEY_STORE) { Store() })
        putService(StandInService(this, "KeyGenerator", "AES") { Generator() })
    }

    private class StandInService(provider: Provider, type: String, algorithm: String, private val make: () -> Any) :
        Service(provider, type, algorithm, make.javaClass.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var size = 256
        private var random = SecureRandom()

        // The spec is the platform's KeyGenParameterSpec; it is read by name so that this file
        // needs no Android class.
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
            random?.let { this.random = it }
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")

        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "KeyGenerator not initialised" }
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            keys[name] = key to Date()
            return key
        }
    }

    private class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = (key as? SecretKey ?: throw UnsupportedOperationException("secret keys only")) to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("secret keys only")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("secret keys only")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }
}
