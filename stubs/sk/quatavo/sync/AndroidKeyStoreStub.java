/*
 * Stand-in for the phone's AndroidKeyStore, which Robolectric lacks: a java.security Provider
 * named "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that keep keys in memory by
 * alias. It stores no key in hardware and asks for no user authentication. install() registers it.
 */
package sk.quatavo.sync;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the AndroidKeyStore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStub());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private final SecureRandom random = new SecureRandom();
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom ignored) { spec = (KeyGenParameterSpec) params; }
    @Override protected void engineInit(SecureRandom ignored) { throw new UnsupportedOperationException(); }
    @Override protected void engineInit(int size, SecureRandom ignored) { throw new UnsupportedOperationException(); }
    /**
     * The key is a plain SecretKeySpec whose bytes getEncoded returns, unlike AndroidKeyStore
     * keys, whose material stays in the store and whose getEncoded gives null.
     */
    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[spec.getKeySize() / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    /**
     * This and the following methods throw, where the real AndroidKeyStore answers them, so code
     * that calls containsAlias, aliases or setEntry fails under this stub.
     */
    @Override public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
    @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
    @Override public int engineSize() { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
    @Override public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
