/*
 * Starts a fresh in-memory Moquette broker before each test and drives the Paho and HiveMQ client
 * wrappers against it. The broker listens on three free loopback ports: plain TCP, WebSocket, and
 * TLS that requires a client certificate. The shared MqttCallback turns every event into a short
 * "id event" text and queues it. await moves queued events into seen until the expected text turns
 * up, so tests match events regardless of the order in which they arrive. The keys and
 * certificates are made only while caKeys is still null and are then kept in the static fields: a
 * test CA signs the broker and client certificates, and a second self-signed CA serves only as a
 * wrong trust anchor.
 */
package com.belsaro.mdc.android.support.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both MQTT clients against a Moquette broker on loopback (plain TCP, WebSocket and mutual TLS). */
@RunWith(RobolectricTestRunner.class)
public class MqttConnectionTest {
    private static final String HOST = "127.0.0.1";
    /**
     * Static so that brokerTls, a static method reference, can read them, and so that later tests
     * reuse them.
     */
    private static KeyPair caKeys, brokerKeys, clientKeys;
    /**
     * otherCaCert is self-signed and signs nothing else, so a client that trusts only it cannot
     * verify the broker.
     */
    private static X509Certificate caCert, otherCaCert, brokerCert, clientCert;

    /**
     * Filled by the callback on client threads and drained by await on the test thread, hence a
     * thread-safe blocking queue.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * Every event await has taken off the queue, in arrival order; it is only read, added to and
     * cleared by test-thread code.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Each event becomes the connection id followed by the event, e.g. onMessage("paho",
     * "to/paho", "hi paho") queues "paho to/paho hi paho", which is exactly the text the tests
     * await.
     */
    private final MqttCallback callback = new MqttCallback() {
        public void onError(String id, String errorCode, String errorMsg) { events.add(id + " error " + errorCode); }
        public void onConnected(String id) { events.add(id + " connected"); }
        public void onConnectionException(String id, Throwable throwable) { events.add(id + " exception"); }
        public void onDisconnected(String id) { events.add(id + " disconnected"); }
        public void onMessage(String id, String topic, String data) { events.add(id + " " + topic + " " + data); }
    };
    private Server broker;
    /**
     * Picked anew for each test by freePort.
     */
    private int tcpPort, wsPort, sslPort;

    @Before
    public void startBroker() throws Exception {
        // Checking caKeys alone is enough because all the static keys and certificates are
        // assigned together in this block.
        if (caKeys == null) {
            caKeys = rsa();
            brokerKeys = rsa();
            clientKeys = rsa();
            caCert = certificate("Test CA", caKeys, "Test CA", caKeys.getPrivate());
            KeyPair otherCaKeys = rsa();
            otherCaCert = certificate("Other CA", otherCaKeys, "Other CA", otherCaKeys.getPrivate());
            // Issued under the name "Test CA" and signed with the CA's private key, so its issuer
            // matches caCert's subject and the chain verifies.
            brokerCert = certificate("localhost", brokerKeys, "Test CA", caKeys.getPrivate());
            clientCert = certificate("client", clientKeys, "Test CA", caKeys.getPrivate());
        }
        // Each call returns a loopback port the OS had free at that moment; the broker binds them
        // afterwards.
        tcpPort = freePort();
        wsPort = freePort();
        sslPort = freePort();
        Properties p = new Properties();
        p.setProperty("host", HOST);
        p.setProperty("port", String.valueOf(tcpPort));
        p.setProperty("websocket_port", String.valueOf(wsPort));
        p.setProperty("websocket_path", "/");   // HiveMQ's default WebSocket path
        p.setProperty("ssl_port", String.valueOf(sslPort));
        // Demands a client certificate on the TLS port, matching ClientAuth.REQUIRE in brokerTls,
        // so connectSSL has to send clientCert and its key.
        p.setProperty("need_client_auth", "true");
        // Nothing is kept on disk, so retained messages and sessions from one test cannot reach
        // the next, which gets a new Server.
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker = new Server();
        // The authenticator accepts a null user name, guest only with a null password, and user
        // only with secret; && binds tighter than ||, so e.g. user/wrong or guest with any
        // password fails every term and is refused.
        broker.startServer(new MemoryConfig(p), Collections.emptyList(), MqttConnectionTest::brokerTls,
                (clientId, user, pwd) -> user == null || user.equals("guest") && pwd == null || user.equals("user") && new String(pwd).equals("secret"), null);
    }

    @After
    public void stopBroker() {
        // Runs after every test, failed ones included, so each test gets its own broker on fresh
        // ports.
        broker.stopServer();
    }

    @Test
    public void clientsSubscribePublishAndUnsubscribeThroughTheBroker() throws Exception {
        MqttConnectionPaho paho = new MqttConnectionPaho(10, 5000);
        paho.setCallback(callback);
        paho.connectBasicAuth("paho", "paho-client", HOST, tcpPort, "user", "secret", false, false);
        await("paho connected");
        MqttConnectionHivemq hive = new MqttConnectionHivemq();
        hive.setCallback(callback);
        // Connects through wsPort rather than tcpPort, so this exchange goes through the broker's
        // WebSocket listener.
        hive.connect("hive", "hive-client", HOST, wsPort, "user", "secret", false, true, false, 10, 5000);
        await("hive connected");

        paho.subscribeToTopic("to/paho");
        paho.subscribeToTopic("mark");
        hive.subscribeToTopic("to/hive");
        // Retained, so it reaches hive whether or not its subscription is through yet.
        paho.publishMessage("to/hive", "hi hive", true);
        await("hive to/hive hi hive");
        hive.publishMessage("to/paho", "hi paho", false);
        await("paho to/paho hi paho");

        paho.unsubscribeFromTopic("to/paho");
        hive.publishMessage("to/paho", "gone", false);
        // mark is published after the to/paho message and paho still subscribes to it, so the test
        // takes its arrival as the point by which "gone" would have come had it been delivered.
        hive.publishMessage("mark", "after", false);
        await("paho mark after");
        assertFalse(seen.contains("paho to/paho gone"));

        hive.disconnect();
        await("hive disconnected");
        paho.disconnect();
        // paho.disconnect is not awaited; isConnected is expected to be false as soon as it
        // returns.
        assertFalse(paho.isConnected() || hive.isConnected());
    }

    @Test
    public void pahoTrustsOnlyABrokerSignedByTheGivenCaForTheHostItNames() throws Exception {
        // pem wraps the DER bytes, so connectSSL gets the CA, the client certificate and the
        // PKCS#8 private key as PEM text.
        String ca = pem("CERTIFICATE", caCert.getEncoded());
        String crt = pem("CERTIFICATE", clientCert.getEncoded());
        String key = pem("PRIVATE KEY", clientKeys.getPrivate().getEncoded());
        MqttConnectionPaho paho = new MqttConnectionPaho(10, 5000);
        paho.setCallback(callback);
        // The name localhost matches the DNS name in the broker certificate, and ca is its issuer,
        // so this handshake is expected to succeed.
        paho.connectSSL("tls", "tls-client", "localhost", sslPort, ca, crt, key, false, false);
        await("tls connected");
        paho.disconnect();

        MqttConnectionPaho stranger = new MqttConnectionPaho(10, 5000);
        stranger.setCallback(callback);
        // Only the unrelated CA is trusted here, so the broker's chain cannot be verified and the
        // failure arrives through onConnectionException.
        stranger.connectSSL("other", "other-client", "localhost", sslPort, pem("CERTIFICATE", otherCaCert.getEncoded()), crt, key, false, false);
        await("other exception");
        // The broker's certificate names localhost, not the address 127.0.0.1.
        MqttConnectionPaho byAddress = new MqttConnectionPaho(10, 5000);
        byAddress.setCallback(callback);
        byAddress.connectSSL("address", "address-client", HOST, sslPort, ca, crt, key, false, false);
        await("address exception");
        // Each failure was awaited first, so this check shows that neither failing client had also
        // reported connected by then.
        assertFalse(seen.contains("other connected") || seen.contains("address connected"));
    }

    @Test
    public void refusedLoginsAndClosedConnectionsAreReportedThroughTheCallback() throws Exception {
        MqttConnectionPaho paho = new MqttConnectionPaho(10, 5000);
        paho.setCallback(callback);
        // The authenticator refuses user with wrong, and Paho reports the refusal as an exception
        // event rather than an error code.
        paho.connectBasicAuth("paho", "paho-client", HOST, tcpPort, "user", "wrong", false, false);
        await("paho exception");
        MqttConnectionHivemq hive = new MqttConnectionHivemq();
        hive.setCallback(callback);
        hive.connect("hive", "hive-client", HOST, tcpPort, "user", "wrong", false, false, false, 10, 5000);
        await("hive exception");
        // Without a connection, hive reports a subscribe as ERROR_CONNECTION but a publish as
        // ERROR_PUBLISHING, both through onError.
        hive.subscribeToTopic("t");
        await("hive error " + MqttCallback.ERROR_CONNECTION);
        hive.publishMessage("t", "x", false);
        await("hive error " + MqttCallback.ERROR_PUBLISHING);

        // No login is passed, and the broker's authenticator accepts a null user name.
        paho.connect("paho", "paho-client", HOST, tcpPort, false, false);
        await("paho connected");
        // After disconnect the client object still exists, so its later calls are expected to fail
        // under the id paho with a code for each operation.
        paho.disconnect();
        // Before any connect there is no client (nor connection id): its calls are reported as errors too.
        MqttConnectionPaho none = new MqttConnectionPaho(10, 5000);
        none.setCallback(callback);
        // Only has to return without throwing; no event from it is awaited.
        none.disconnect();
        for (MqttConnectionPaho client : List.of(paho, none)) {
            // A client that never connected has a null id, which the callback's string
            // concatenation turns into "null".
            String id = client == paho ? "paho" : "null";
            client.subscribeToTopic("t");
            await(id + " error " + MqttCallback.ERROR_SUBSCRIBE_TO_TOPIC);
            client.unsubscribeFromTopic("t");
            await(id + " error " + MqttCallback.ERROR_UNSUBSCRIBE_FROM_TOPIC);
            client.publishMessage("t", "x", false);
            await(id + " error " + MqttCallback.ERROR_PUBLISHING);
        }
    }

    @Test
    public void hiveConnectsAgainWithAnotherLogin() throws Exception {
        MqttConnectionHivemq hive = new MqttConnectionHivemq();
        hive.setCallback(callback);
        // The ninth argument is true here and false in the refused-login test; with it, the same
        // refused login is reported as disconnected instead of exception.
        hive.connect("hive", "hive-client", HOST, tcpPort, "user", "wrong", false, false, true, 10, 5000);
        await("hive disconnected");
        // A user name without a password
        hive.connect("hive", "hive-client", HOST, tcpPort, "guest", null, false, false, true, 10, 5000);
        await("hive connected");
        // The first client's 3 s reconnect delay goes by: it is let go, so it fails no more
        Thread.sleep(4000);
        assertTrue(hive.isConnected());
    }

    @Test
    public void hiveDeliversEachMessageOnceAfterItReconnects() throws Exception {
        MqttConnectionPaho paho = new MqttConnectionPaho(10, 5000);
        paho.setCallback(callback);
        paho.connect("paho", "paho-client", HOST, tcpPort, false, false);
        MqttConnectionHivemq hive = new MqttConnectionHivemq();
        hive.setCallback(callback);
        hive.connect("hive", "hive-client", HOST, tcpPort, "user", "secret", false, false, true, 10, 5000);
        await("hive connected");
        hive.subscribeToTopic("t");
        // The broker drops the session by its client id; hive is then expected to report
        // disconnected and connected again without being told to.
        broker.disconnectClient("hive-client");
        await("hive disconnected");
        // Clearing seen removes the first "hive connected", so the next await waits for the
        // reconnect instead of matching the old entry.
        seen.clear();
        await("hive connected");
        paho.publishMessage("t", "once", true);
        await("hive t once");
        // end is a marker: once it arrives, any second delivery of once would already be in seen.
        paho.publishMessage("t", "end", false);
        await("hive t end");
        // Counting entries rather than checking contains makes a repeated delivery of the retained
        // message fail the test.
        assertEquals(1, seen.stream().filter("hive t once"::equals).count());
    }

    /**
     * Returns at once if expected is already in seen, so events that arrived out of order still
     * match; otherwise it moves events one by one into seen. All polls share one 15 s deadline,
     * and Math.max keeps the timeout at 1 ms or more once it has passed, so poll returns null and
     * the assertion fails, listing everything seen.
     */
    private void await(String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!seen.contains(expected)) {
            String event = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull("no '" + expected + "' after " + seen, event);
            seen.add(event);
        }
    }

    /**
     * Gives the broker's TLS port brokerCert with its key and accepts only client certificates
     * that chain to caCert; checked build failures are rethrown as IllegalStateException, so the
     * method declares no exceptions.
     */
    private static SslContext brokerTls() {
        try {
            return SslContextBuilder.forServer(brokerKeys.getPrivate(), brokerCert)
                    .trustManager(caCert).clientAuth(ClientAuth.REQUIRE).build();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyPair rsa() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Builds a certificate valid from a minute ago to an hour ahead, with its serial taken from
     * System.nanoTime so certificates made one after another differ. Names ending in CA get a
     * critical CA basic constraint. Only localhost gets a DNS subject alternative name, which the
     * TLS test's check by address relies on. The certificate is self-signed when issuerKey is the
     * private key of keys, as for both CAs.
     */
    private static X509Certificate certificate(String name, KeyPair keys, String issuer, PrivateKey issuerKey) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                BigInteger.valueOf(System.nanoTime()), new Date(now - 60000), new Date(now + 3600000),
                new X500Name("CN=" + name), keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(name.endsWith("CA")));
        if (name.equals("localhost")) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, name)));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /**
     * The MIME encoder splits the Base64 body into lines of at most 76 characters, placed between
     * BEGIN and END lines of the given type.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n";
    }

    /**
     * Binding port 0 lets the OS pick a free loopback port; try-with-resources closes the socket
     * before returning, so the broker can bind the port.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }
}
