/*
 * Stand-in for the device's keystore (the "AndroidKeyStore" security provider, which Robolectric
 * lacks): a KeyStore over an in-memory JCA key store and a KeyGenerator that makes the AES key a
 * KeyGenParameterSpec asks for and keeps it under the spec's alias. Keys stay in memory, in plain
 * JCA form (the device keeps them in its secure hardware). The host installs it with install().
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public class AndroidKeyStoreProvider extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /** The device's keys; the same store for every KeyStore.getInstance, as on the device. */
    private static final KeyStore KEYS;
    private static final char[] PROTECTION = NAME.toCharArray();

    static {
        try {
            KEYS = KeyStore.getInstance("PKCS12");
            KEYS.load(null, null);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Device keystore stand-in");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /** Provides the keystore as the device does (replacing one an earlier Robolectric sandbox installed). */
    public static void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The keystore: a password-less view of the device's keys. */
    public static class Store extends KeyStoreSpi {

        @Override
        public Key engineGetKey(String alias, char[] password) {
            try {
                return KEYS.getKey(alias, PROTECTION);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            try {
                return KEYS.getCreationDate(alias);
            } catch (GeneralSecurityException e) {
                return null;
            }
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws java.security.KeyStoreException {
            KEYS.setKeyEntry(alias, key, PROTECTION, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("the device keystore takes no encoded keys");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // Throws here, whereas the device keystore can also hold trusted certificate entries.
            throw new UnsupportedOperationException("the device keystore stand-in keeps secret keys only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws java.security.KeyStoreException {
            KEYS.deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            try {
                return KEYS.aliases();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            try {
                return KEYS.containsAlias(alias);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int engineSize() {
            try {
                return KEYS.size();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return engineContainsAlias(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keystore is not exported");
        }

        /** The device's store is always there: loading (with no stream) only opens it. */
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            if (stream != null) {
                throw new IOException("the device keystore is not imported");
            }
        }
    }

    /** Makes the AES key a KeyGenParameterSpec describes and keeps it in the device's store under its alias. */
    public static class AesGenerator extends KeyGeneratorSpi {

        private KeyGenParameterSpec mSpec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the device keystore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected: " + params);
            }
            mSpec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            engineInit(random);
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (mSpec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // A spec with no key size set gives a 256-bit key here, whereas the device
                // keystore makes 128-bit AES keys by default.
                generator.init(mSpec.getKeySize() > 0 ? mSpec.getKeySize() : 256);
                SecretKey key = generator.generateKey();
                // Only the alias is taken from the spec: its purposes, block modes, paddings and
                // user-authentication settings are neither kept nor enforced here, whereas the
                // device keystore limits every use of the key to them.
                KEYS.setKeyEntry(mSpec.getKeystoreAlias(), key, PROTECTION, null);
                // A plain JCA key whose getEncoded gives the raw key bytes, whereas a device
                // keystore key never leaves the keystore and its getEncoded gives null.
                return key;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
