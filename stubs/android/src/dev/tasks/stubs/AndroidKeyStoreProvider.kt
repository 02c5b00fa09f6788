// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have: a KeyStore of
// secret keys held in this process and a KeyGenerator "AES" that takes a KeyGenParameterSpec and files the
// new key under the spec's alias. The keys are plain AES keys, so the JDK's own AES/GCM Cipher uses them.
// The start command's kept phone (KeptPhone) saves them to a file and loads them again, as the device keeps them.
package dev.tasks.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
    init {
        putService(Made(this, "KeyStore", NAME) { Store() })
        putService(Made(this, "KeyGenerator", "AES") { Generator() })
    }

    private class Made(p: Provider, type: String, algorithm: String, val make: () -> Any) :
        Provider.Service(p, type, algorithm, "dev.tasks.stubs.AndroidKeyStoreProvider\$$type", null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Entry(val key: SecretKey, val made: Date)

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore is not written to streams")
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.made
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = Entry(key as? SecretKey ?: throw java.security.KeyStoreException("only secret keys"), Date())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("wrapped keys are not taken")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw java.security.KeyStoreException("certificates are not kept")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("not a KeyGenParameterSpec: $params")
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bits = if (s.keySize > 0) s.keySize else 256
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[s.keystoreAlias] = Entry(key, Date())
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        /** The aliases and their keys; they live as long as the process, like the keystore of one install. */
        private val keys = ConcurrentHashMap<String, Entry>()

        /** Adds the provider once, after the JDK's own, as the device lists it. */
        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
        }

        /** Writes the keys to [file], a line each: alias, algorithm, made (epoch ms), the key's bytes in Base64. */
        fun save(file: File) = file.writeText(
            keys.entries.joinToString("") { (alias, e) ->
                "$alias ${e.key.algorithm} ${e.made.time} ${Base64.getEncoder().encodeToString(e.key.encoded)}\n"
            },
        )

        /** Takes the keys [save] wrote to [file] in place of those held now. */
        fun load(file: File) {
            keys.clear()
            file.readLines().filter { it.isNotBlank() }.map { it.split(' ') }.forEach { (alias, algorithm, made, key) ->
                keys[alias] = Entry(SecretKeySpec(Base64.getDecoder().decode(key), algorithm), Date(made.toLong()))
            }
        }
    }
}
