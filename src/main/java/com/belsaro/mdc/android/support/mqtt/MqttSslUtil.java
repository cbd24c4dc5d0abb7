/*
 * Builds a TLS socket factory for a mutual-TLS connection from three PEM strings: a CA
 * certificate, a client certificate and an RSA private key. getSSLSocketFactory parses the
 * certificates and turns the key into a PrivateKey through loadPrivateKey. It then puts the key
 * and client certificate into an in-memory key store, which supplies the client side of the
 * handshake. Server trust is decided by an inline trust manager that passes each presented chain
 * to verifyCertificateChain, which accepts only chains leading to the given CA. Any failure is
 * logged and the method returns null.
 */
package com.belsaro.mdc.android.support.mqtt;

import android.util.Base64;

import com.belsaro.android.lib.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class MqttSslUtil {

    public static final String TAG = "MQTT_SSL_UTIL";

    /**
     * Private, so no instances can be created from outside; every member is static.
     */
    private MqttSslUtil() {
    }

    private static boolean verifyCertificate(X509Certificate certificate, X509Certificate caCertificate) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("rootCA", caCertificate);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // Check if the certificate is signed by the trusted CA
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            trustManager.checkServerTrusted(new X509Certificate[]{certificate}, "RSA");

            return true; // Certificate is verified
        } catch (Exception e) {
            return false; // Certificate is not verified
        }
    }

    /**
     * Returns true when the chain validates against a trust store whose only anchor is
     * caCertificate, and false on any exception, such as a chain that does not reach that CA or an
     * expired certificate. A new store and trust manager are built on every call, so each
     * handshake pays that cost.
     */
    private static boolean verifyCertificateChain(X509Certificate[] chain, String authType, X509Certificate caCertificate) {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store, which must exist before entries
            // can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("rootCA", caCertificate);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // Check that the whole chain, starting from the server certificate, leads to the trusted CA
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            trustManager.checkServerTrusted(chain, authType);

            return true; // Chain is verified
        } catch (Exception e) {
            return false; // Chain is not verified
        }
    }

    /**
     * Drops every line containing four dashes, which removes the BEGIN and END markers, and joins
     * the remaining lines into one Base64 string. The decoded bytes must be an unencrypted PKCS#8
     * RSA key; any other encoding makes generatePrivate throw, and the exception goes to the
     * caller.
     */
    private static PrivateKey loadPrivateKey(String pemKey) throws Exception {
        StringBuilder encoded = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(pemKey.getBytes(StandardCharsets.UTF_8))))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.contains("----")) {
                    encoded.append(line);
                }
            }
        }

        byte[] decodedKey = Base64.decode(encoded.toString(), Base64.DEFAULT);

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * Returns a factory that presents the client certificate and key and accepts only servers
     * whose chain leads to caCrt. If any step throws, it returns null instead; this includes a
     * null argument failing on getBytes.
     */
    public static SSLSocketFactory getSSLSocketFactory(String caCrt, String crt, String key){
        try {
            CertificateFactory cfCA = CertificateFactory.getInstance("X.509");
            Certificate caCertificate = cfCA.generateCertificate(new ByteArrayInputStream(caCrt.getBytes(StandardCharsets.UTF_8)));

            CertificateFactory cfCRT = CertificateFactory.getInstance("X.509");
            Certificate clientCertificate = cfCRT.generateCertificate(new ByteArrayInputStream(crt.getBytes(StandardCharsets.UTF_8)));

            PrivateKey clientKey = loadPrivateKey(key);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // The key entry has a one-certificate chain and a null password; the key manager
            // factory below uses the same null password so it can read the entry back.
            keyStore.setKeyEntry("privateKey", clientKey, null, new Certificate[]{clientCertificate});

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, null);

            // Create a custom TrustManager that checks the SSL certificate with the expected one
            TrustManager[] trustManagers = new TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // No implementation needed for client certificate checking
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                            // A null or empty chain fails without reaching verifyCertificateChain;
                            // otherwise the whole presented chain, not only the leaf, must lead to
                            // the CA parsed above.
                            boolean certificateVerified = chain != null && chain.length > 0
                                    && verifyCertificateChain(chain, authType, (X509Certificate) caCertificate);

                            if (!certificateVerified) {
                                throw new CertificateException("Unable to validate server certificate with CA");
                            }
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The key managers present the client certificate when the server asks for one; the
            // custom trust manager replaces the platform default for server checks.
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagers, new SecureRandom());

            return sslContext.getSocketFactory();
        }
        catch (Exception e ){
            // Both certificates are logged in full while the key is replaced by a fixed mask;
            // execution then falls through to the null return.
            Logger.e(TAG, e, "getSSLSocketFactory(ca:\n {}, crt:\n {}, key:\n {})", caCrt, crt, "***");
        }
        return null;
    }

}
