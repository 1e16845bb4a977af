// Stand-in for the Android device keystore, which Robolectric lacks (see README).
package me.rensalio.xiaotonghua.standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Robolectric has no "AndroidKeyStore". This JCA provider of that name keeps AES keys in memory, which is
 * all MasterKey (KeyGenerator "AES" + KeyStore) and Tink's AndroidKeystoreAesGcm (KeyStore.getKey) need.
 */
object FakeAndroidKeyStore {
  /**
   * Held only in this process's memory, so the keys vanish when the JVM ends, unlike the device
   * keystore, which keeps them across restarts.
   */
  private val keys = ConcurrentHashMap<String, SecretKey>()

  fun install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeProvider())
  }

  class FakeProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests") {
    init {
      put("KeyStore.AndroidKeyStore", FakeKeyStore::class.java.name)
      put("KeyGenerator.AES", FakeAesKeyGenerator::class.java.name)
    }
  }

  class FakeAesKeyGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
    override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
    override fun engineGenerateKey(): SecretKey {
      val s = checkNotNull(spec)
      // Only the spec's key size and alias are used, and its purposes, modes and padding are
      // ignored. The returned key's getEncoded also gives the raw bytes, where an AndroidKeyStore
      // key gives null.
      return KeyGenerator.getInstance("AES", "SunJCE").apply { init(s.keySize) }.generateKey().also { keys[s.keystoreAlias] = it }
    }
  }

  class FakeKeyStore : KeyStoreSpi() {
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String?): Certificate? = null
    override fun engineGetCreationDate(alias: String?): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key as SecretKey }
    override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String?) = false
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
  }
}
