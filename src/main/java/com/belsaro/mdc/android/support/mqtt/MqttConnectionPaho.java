/*
 * Wraps a blocking Eclipse Paho MQTT 3 client behind connect, subscribe, unsubscribe and publish
 * calls, and reports results through MqttCallback, tagging each event with the id given to the
 * last connect call. A public connect variant picks credentials or client TLS. _connect() then
 * creates the client once and connects on the calling thread, so a connection error surfaces as
 * onConnectionException before it returns. The Paho callback object, attached when the client is
 * created, turns connection completion, loss and incoming messages into the same events.
 * Connection state is read from the client itself, and subscribe, unsubscribe and publish also
 * block until Paho finishes them.
 */
package com.belsaro.mdc.android.support.mqtt;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringFormatUtils;
import com.belsaro.android.lib.util.StringUtils;

import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTT client
 * Example of connection parameters:
 * <p>
 * hostname = 'broker.example'
 * port = 8083                                    // port depends from server configuration
 * username = 'test'                              // not mandatory
 * password = 'test'                              // not mandatory
 * automaticReconnect = false                     // true if automatic reconnect is performed
 */
public class MqttConnectionPaho {
    public static final String TAG = "MQTT_CONNECTION_PAHO";

    // The mqtt client
    private MqttClient mqttClient = null;
    private String mConnectionId;
    /**
     * Passed unchanged to Paho as the keep-alive interval in seconds.
     */
    private final int mKeepAliveIntervalSec;
    /**
     * Converted to whole seconds for Paho in _connect(); a value of 1000 or less leaves Paho's
     * default timeout.
     */
    private final int mConnectionTimeoutMillis;
    private MqttCallback mCallback = null;

    public MqttConnectionPaho(int keepAliveIntervalSec, int connectionTimeoutMillis) {
        super();
        this.mKeepAliveIntervalSec = keepAliveIntervalSec;
        this.mConnectionTimeoutMillis = connectionTimeoutMillis;
    }

    /**
     * Builds the client only on the first call; later calls reuse it even with another host, port
     * or transport. On failure the error is logged and mqttClient stays null, which _connect()
     * reports as a connection error.
     */
    private void createMqttClient(String clientId, String hostname, int port, boolean withWebSocket, boolean withSSL) {
        if (mqttClient == null) {
            // Paho refuses an SSL socket factory on a tcp:// URI, so TLS without WebSocket needs ssl://
            String serverUri = (withWebSocket ? "wss://" : withSSL ? "ssl://" : "tcp://") + hostname + ":" + port;
            try {
                mqttClient = new MqttClient(serverUri, clientId, null);
                mqttClient.setCallback(new MqttCallbackExtended() {
                    @Override
                    public void connectionLost(Throwable cause) {
                        onDisconnected(cause);
                    }

                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        if (mCallback != null) {
                            // Payload decoded with the platform default charset.
                            mCallback.onMessage(mConnectionId, topic, new String(message.getPayload()));
                        }
                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken token) {

                    }

                    @Override
                    public void connectComplete(boolean reconnect, String serverURI) {
                        // Paho calls this after the first connect and after each automatic
                        // reconnect; the reconnect flag is ignored, so both report onConnected.
                        onConnected();
                    }
                });
            } catch (Exception error) {
                Logger.e(TAG, error, "createMqttClient");
            }
        }
    }

    /**
     * TLS connect with a client keystore and CA that MqttSslUtil loads from the given resource
     * ids; no username or password is sent.
     */
    public void connectSSL(String connectionId, String clientId, String hostname, int port, String caFileRawResId, String keystoreFileRawResId, String keystorePassword, boolean withWebSocket, boolean automaticReconnect) {
        _connect(connectionId, clientId, hostname, port, "", "", true, caFileRawResId, keystoreFileRawResId, keystorePassword, withWebSocket, automaticReconnect);
    }

    /**
     * Username and password connect without a TLS socket factory; each empty value is left out of
     * the options.
     */
    public void connectBasicAuth(String connectionId, String clientId, String hostname, int port, String username, String password, boolean withWebSocket, boolean automaticReconnect) {
        _connect(connectionId, clientId, hostname, port, username, password, false, "", "", "", withWebSocket, automaticReconnect);
    }
    /**
     * Connect with no credentials and no TLS socket factory.
     */
    public void connect(String connectionId, String clientId, String hostname, int port, boolean withWebSocket, boolean automaticReconnect) {
        _connect(connectionId, clientId, hostname, port, "", "", false, "", "", "", withWebSocket, automaticReconnect);
    }

    private void _connect(String connectionId,
                         String clientId,
                         String hostname,
                         int port,
                         String username,
                         String password,
                         boolean withSSL,
                         String caFileRawResId,
                         String keystoreFileRawResId,
                         String keystorePassword,
                         boolean withWebSocket,
                         boolean automaticReconnect) {
        // Assigned before the already-connected check, so even a skipped call changes the id that
        // later events carry.
        mConnectionId = connectionId;
        Logger.d(TAG, "connect({})", connectionId);
        if (checkConnection()) {
            Logger.w(TAG, "connect({}) skip, client already connected", mConnectionId);
            return;
        }
        createMqttClient(clientId, hostname, port, withWebSocket, withSSL);
        try {
            if (mqttClient != null) {
                MqttConnectOptions options = new MqttConnectOptions();
                if (!StringUtils.isEmpty(username)) {
                    options.setUserName(username);
                }
                if (!StringUtils.isEmpty(password)) {
                    options.setPassword(password.toCharArray());
                }
                if (withSSL) {
                    // A null factory is turned into an exception, which the catch below reports
                    // through onConnectionException.
                    SSLSocketFactory socketFactory = MqttSslUtil.getSSLSocketFactory(caFileRawResId, keystoreFileRawResId, keystorePassword);
                    if (socketFactory == null) {
                        throw new Exception("Mqtt SSL socket factory is null");
                    }
                    options.setSocketFactory(socketFactory);
                    // A custom trust manager gets no HTTPS endpoint check from the platform's TLS,
                    // so the server's host name is verified after the handshake
                    options.setHttpsHostnameVerificationEnabled(false);
                    options.setSSLHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                }
                options.setAutomaticReconnect(automaticReconnect);
                options.setKeepAliveInterval(mKeepAliveIntervalSec);
                // Whole seconds by integer division: 5000 ms gives 5 s and 1500 ms gives 1 s; 1000
                // ms or less leaves Paho's default.
                if (mConnectionTimeoutMillis > 1000) {
                    options.setConnectionTimeout((mConnectionTimeoutMillis / 1000));        // in seconds
                }
                Logger.d(TAG, "call connect");
                // Blocks until the broker answers or the timeout passes; on success
                // connectComplete raises onConnected, and failures land in the catch.
                mqttClient.connect(options);
            } else {
                onConnectionError(new Exception("Mqtt client is null"));
            }
        } catch (Exception e) {
            onConnectionError(e);
            Logger.e(TAG,  e);
        }
    }

    public void setCallback(MqttCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Disconnect from the MQTT server
     */
    public void disconnect() {
        Logger.d(TAG, "disconnect({})'", mConnectionId);
        // Nothing to do before a client was created.
        if (mqttClient == null) {
            return;
        }
        try {
            mqttClient.disconnect();
        } catch (MqttException e) {
            try {
                // If the clean disconnect fails, closes at once with no quiesce wait, no
                // disconnect timeout and no DISCONNECT packet sent to the broker.
                mqttClient.disconnectForcibly(0, 0, false);
            } catch (MqttException e1) {
                Logger.e(TAG, e1, "disconnect({})'", mConnectionId);
            }
        }
    }

    /**
     * Asks the Paho client itself rather than a cached flag.
     */
    public boolean isConnected() {
        return checkConnection();
    }

    public void subscribeToTopic(String topic) {
        Logger.d(TAG, "subscribeToTopic({}): '{}'", mConnectionId, topic);
        try {
            // With no client, connectedClient() throws a not-connected MqttException, so this path
            // reports ERROR_SUBSCRIBE_TO_TOPIC rather than ERROR_CONNECTION; a built but
            // disconnected client throws from Paho and takes the same path.
            connectedClient().subscribe(topic);
        } catch (MqttException e) {
            if (mCallback != null) {
                String errMsg = StringFormatUtils.format("Error subscribe to topic: '{}', '{}'", topic, e.getMessage());
                mCallback.onError(mConnectionId, MqttCallback.ERROR_SUBSCRIBE_TO_TOPIC, errMsg);
            }
        }
    }

    public void unsubscribeFromTopic(String topic) {
        Logger.d(TAG, "unsubscribeFromTopic({}): '{}'", mConnectionId, topic);
        try {
            // Any failure, including having no client, is reported as
            // ERROR_UNSUBSCRIBE_FROM_TOPIC.
            connectedClient().unsubscribe(topic);
        } catch (MqttException e) {
            if (mCallback != null) {
                String errMsg = StringFormatUtils.format("Error unsubscribe from topic: '{}', '{}'", topic, e.getMessage());
                mCallback.onError(mConnectionId, MqttCallback.ERROR_UNSUBSCRIBE_FROM_TOPIC, errMsg);
            }
        }
    }

    public void publishMessage(String topic, String message, boolean retain) {
        Logger.d(TAG, "publishMessage({}} topic:{}, payload:{}, retain:{}", mConnectionId, topic, message, retain);
        // UTF-8 payload sent at QoS 1, and message must be non-null; a missing or disconnected
        // client comes out as ERROR_PUBLISHING.
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            connectedClient().publish(topic, data, 1, retain);
        } catch (MqttException e) {
            if (mCallback != null) {
                String errMsg = StringFormatUtils.format("Publishing error to topic: '{}', '{}'", topic, e.getMessage());
                mCallback.onError(mConnectionId, MqttCallback.ERROR_PUBLISHING, errMsg);
            }
        }
    }

    //*******************************************************************************************
    // PRIVATE
    //*******************************************************************************************
    /** The client, or a not-connected error when connect() never made one. */
    private MqttClient connectedClient() throws MqttException {
        if (mqttClient == null) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        return mqttClient;
    }

    private void onConnected() {
        Logger.d(TAG, "onConnected({})", mConnectionId);
        if (mCallback != null) {
            mCallback.onConnected(mConnectionId);
        }
    }

    private void onConnectionError(Throwable throwable) {
        Logger.d(TAG, "onConnectionError({}): {}", mConnectionId, throwable.getMessage());
        if (mCallback != null) {
            mCallback.onConnectionException(mConnectionId, throwable);
        }
    }

    private void onDisconnected(Throwable cause) {
        Logger.d(TAG, "onDisconnected({}): {}", mConnectionId, cause.getMessage());
        if (mCallback != null) {
            mCallback.onDisconnected(mConnectionId);
        }
    }

    private boolean checkConnection() {
        return (mqttClient != null && mqttClient.isConnected());
    }
}
