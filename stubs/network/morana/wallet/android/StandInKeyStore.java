/*
 * Acts as an in-memory Android Keystore provider: the AES generator files each key under its alias
 * with its spec, the factory turns that spec into KeyInfo, and the store looks keys up by alias.
 */
package network.morana.wallet.android;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps AES keys with their KeyGenParameterSpec in memory and describes them
 * as KeyInfo. Installed by the start example and the tests, never by the app.
 */
public final class StandInKeyStore extends Provider {
    static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();
    static final Map<SecretKey, KeyGenParameterSpec> specs = new ConcurrentHashMap<>();

    public StandInKeyStore() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("SecretKeyFactory.AES", Factory.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(int keySize, SecureRandom random) {
            engineInit(random);
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            // Unlike a device keystore key, whose getEncoded gives null, this plain SecretKeySpec
            // exposes its key bytes.
            SecretKey key = new SecretKeySpec(bytes, KeyProperties.KEY_ALGORITHM_AES);
            specs.put(key, spec);
            keys.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class Factory extends SecretKeyFactorySpi {
        @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> type) {
            KeyGenParameterSpec s = specs.get(key);
            // Always describes a software key outside secure hardware, whatever the device could
            // offer.
            return new KeyInfo(s.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED, s.getKeySize(),
                null, null, null, s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(),
                s.isDigestsSpecified() ? s.getDigests() : new String[0], s.getBlockModes(),
                s.isUserAuthenticationRequired(), s.getUserAuthenticationValidityDurationSeconds(),
                s.getUserAuthenticationType(), false, s.isUserAuthenticationValidWhileOnBody(),
                s.isUnlockedDeviceRequired(), s.isUserPresenceRequired(), s.isInvalidatedByBiometricEnrollment(),
                s.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
        }
        @Override protected SecretKey engineGenerateSecret(KeySpec keySpec) {
            throw new UnsupportedOperationException();
        }
        @Override protected SecretKey engineTranslateKey(SecretKey key) {
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            return alias == null ? null : keys.get(alias);
        }
        @Override public void engineDeleteEntry(String alias) {
            SecretKey key = keys.remove(alias);
            if (key != null) {
                specs.remove(key);
            }
        }
        @Override public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }
        @Override public Enumeration<String> engineAliases() {
            return Collections.enumeration(keys.keySet());
        }
        @Override public int engineSize() {
            return keys.size();
        }
        @Override public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }
        /**
         * Ignores its arguments; the entries live only in the static maps.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }
        @Override public Certificate engineGetCertificate(String alias) {
            return null;
        }
        /**
         * Gives no creation date, where the Android Keystore reports when the entry was made.
         */
        @Override public Date engineGetCreationDate(String alias) {
            return null;
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public boolean engineIsCertificateEntry(String alias) {
            return false;
        }
        @Override public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }
        @Override public void engineStore(OutputStream stream, char[] password) {}
    }
}
