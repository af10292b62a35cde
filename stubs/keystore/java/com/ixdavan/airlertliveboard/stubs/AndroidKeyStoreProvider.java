// Stand-in for the phone's Android Keystore (see README, "Stand-ins"): Robolectric has none.
package com.ixdavan.airlertliveboard.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the phone's Android Keystore (JCA provider "AndroidKeyStore"), which Robolectric lacks:
 * an in-memory KeyStore of secret keys and an "AES" KeyGenerator that stores each key under the
 * alias of its KeyGenParameterSpec, as MasterKey and Tink's AndroidKeystoreKmsClient use them.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final long serialVersionUID = 1L;

    /**
     * Keys sit in one static map for the whole JVM, shared by every Store and gone when the JVM
     * exits, unlike the device's Keystore, which keeps keys across app restarts.
     */
    static final ConcurrentHashMap<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static final class Store extends java.security.KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("InputStream not supported");
        }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("Can not serialize AndroidKeyStore to OutputStream");
        }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Key key = KEYS.get(alias);
            return key instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) key) : null;
        }
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("Only secret key entries are supported");
            KEYS.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Enumeration<String> engineAliases() { return KEYS.keys(); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, key);
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded key entries are not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not supported");
        }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int keySize;
        private SecureRandom random;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new InvalidParameterException("Cannot initialize without a KeyGenParameterSpec parameter");
        }

        // The spec class comes from Robolectric's class loader, so its getters are called reflectively.
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            try {
                Method getAlias = params.getClass().getMethod("getKeystoreAlias");
                Method getSize = params.getClass().getMethod("getKeySize");
                alias = (String) getAlias.invoke(params);
                int size = (Integer) getSize.invoke(params);
                keySize = size < 0 ? 128 : size;
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec", e);
            }
            if (keySize != 128 && keySize != 192 && keySize != 256) {
                throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + keySize);
            }
            this.random = random != null ? random : new SecureRandom();
        }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[keySize / 8];
            random.nextBytes(bytes);
            // The key is a plain SecretKeySpec, so getEncoded returns its raw bytes, while Android
            // Keystore keys never reveal their material. Only alias and size are read from the
            // spec, so the purposes, block modes and paddings it allows are not enforced as the
            // device enforces them.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
