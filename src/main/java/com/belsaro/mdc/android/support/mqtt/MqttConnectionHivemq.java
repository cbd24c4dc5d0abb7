/*
 * Wraps a HiveMQ MQTT 3 asynchronous client behind connect, subscribe, unsubscribe and publish
 * calls, and turns its listeners and completion futures into MqttCallback events tagged with one
 * connection id. Each connect() builds a fresh client and makes it current in mqttClient. The
 * connected and disconnected listeners compare their own client with that field, so a replaced
 * client is shut down or kept from reconnecting. mConnected is kept only by those listeners and
 * the connect failure path, and checkConnection() reads it together with mqttClient. Events raised
 * before setCallback() are dropped, since every report checks mCallback for null.
 */
package com.belsaro.mdc.android.support.mqtt;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.StringFormatUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt3.message.auth.Mqtt3SimpleAuthBuilder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * # MQTT client
 *   Example of connection parameters:
 *
 *       hostname = 'broker.example'
 *       port = 8084                                    // port depends from server configuration
 *       username = 'test'                              // not mandatory
 *       password = 'test'                              //not mandatory
 *       useSsl = true                                  // true if connection is SSL
 *       useWebSocket = true                            // true if a WebSocket is used
 *       automaticReconnect = false                     // true if automatic reconnect is performed
 *       keepAliveSec = 10                              // expressed in seconds
 *       connectTimeoutMillis = 5000                    // expressed in millis
 *       */
public class MqttConnectionHivemq {
    public static final String TAG = "MQTT_CONNECTION_HIVEMQ";
    private static final int AUTO_RECONNECT_MAX_DELAY_SEC = 3;
    private static final int AUTO_RECONNECT_INITIAL_DELAY_SEC = 5;

    // The mqtt client
    private volatile Mqtt3AsyncClient mqttClient = null;
    private String mConnectionId;
    private MqttCallback mCallback = null;
    /**
     * Written by listener and future threads and read by callers, hence volatile; true only
     * between a connected event and the next disconnect or connect failure.
     */
    private volatile boolean mConnected = false;
    /**
     * Whether the current client already has its publish listener; connect() resets it for each
     * new client.
     */
    private boolean mListening = false;

    // DEBUG
    private String id = "";
    /**
     * Gives each instance a random number tag, used only in the onConnected and onDisconnected log
     * lines to tell instances apart.
     */
    public MqttConnectionHivemq(){
        id = String.valueOf(Math.random()*100);
    }

    public void setCallback(MqttCallback callback){
        mCallback = callback;
    }

    /**
     * Returns at once while the current client is connected; otherwise builds a new client from
     * the arguments, makes it current and starts an asynchronous connect whose outcome arrives
     * later through onConnected or onConnectionException. Both the socket and MQTT connect
     * timeouts take connectTimeoutMillis.
     */
    public void connect(  String connectionId,
                          String clientId,
                          String host,
                          int port,
                          String username,
                          String password,
                          boolean useSsl,
                          boolean useWebSocket,
                          boolean automaticReconnect,
                          int keepAliveSec,
                          int connectTimeoutMillis) {

        Logger.d(TAG, "host: {}, port:{}", host, port);
        if(checkConnection()){
            Logger.w(TAG, "Mqtt client already connected");
            return;
        }

        mConnectionId = connectionId;
        // A connection id of only spaces falls back to the host, so with host "broker.example"
        // every event then reports "broker.example".
        if(StringUtils.trim(connectionId).isEmpty()){
            mConnectionId = host;
        }
        // Reset so the new client starts as not connected and gets its own publish listener on its
        // first connected event.
        mConnected = false;
        mListening = false;

        Mqtt3ClientBuilder clientBuilder = Mqtt3Client.builder()
                .identifier(clientId)
                .serverHost(host)
                .serverPort(port)
                .transportConfig()
                .mqttConnectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .socketConnectTimeout(connectTimeoutMillis, TimeUnit.MILLISECONDS)
                .applyTransportConfig();


        // Choose if to set automatic reconnect
        if(automaticReconnect){
            clientBuilder.automaticReconnect()
                    .initialDelay(AUTO_RECONNECT_INITIAL_DELAY_SEC, TimeUnit.SECONDS)
                    .maxDelay(AUTO_RECONNECT_MAX_DELAY_SEC, TimeUnit.SECONDS)
                    .applyAutomaticReconnect();
        }

        // Specify credentials (not mandatory)
        if(!StringUtils.isEmpty(username)){
            // The password is attached only when a username is given; a null password sends the
            // username alone.
            Mqtt3SimpleAuthBuilder.Nested.Complete<? extends Mqtt3ClientBuilder> simpleAuth = clientBuilder.simpleAuth()
                    .username(username);
            if(password != null){
                simpleAuth.password(password.getBytes(StandardCharsets.UTF_8));
            }
            simpleAuth.applySimpleAuth();
        }

        // Set ssl by default config (TLS and cipher)
        if (useSsl) {
            clientBuilder.sslWithDefaultConfig();
        }

        // Set web socket
        if(useWebSocket){
            clientBuilder = clientBuilder.webSocketWithDefaultConfig();
        }

        // Set connection lost callback; a client that a later connect() replaced stops reconnecting
        AtomicReference<Mqtt3AsyncClient> thisClient = new AtomicReference<>();
        // The listeners are registered before the client exists, so they read it through
        // thisClient, which is filled right after buildAsync(); the AtomicReference gives the
        // lambdas an effectively final holder.
        clientBuilder.addDisconnectedListener(context -> {
            // For a stale client, reconnect(false) tells its reconnector not to try again; the
            // current client's loss is reported and clears mConnected.
            if(thisClient.get() != mqttClient){
                context.getReconnector().reconnect(false);
            }else{
                onDisconnected();
            }
        });


        //  Set connected callback; a replaced client that connected again is let go
        clientBuilder.addConnectedListener(context -> {
            if(thisClient.get() != mqttClient){
                thisClient.get().disconnect();
            }else{
                onConnected();
            }
        });

        // Build the client
        mqttClient = clientBuilder.buildAsync();
        // Must be set before connectWith() below, or a listener firing on this client would
        // compare null with mqttClient and treat the client as stale.
        thisClient.set(mqttClient);


        if(keepAliveSec <= 0){
            keepAliveSec = 10;    // Set 10 seconds by default
        }

        // Start connection
        mqttClient.connectWith()
                .keepAlive(keepAliveSec)
                .send()
                .whenComplete((mqtt3ConnAck, throwable) -> {
                    Logger.d(TAG, "connect completed({})", mConnectionId);
                    // Failures of a client that a later connect() has replaced are only logged as
                    // completed, not reported.
                    if (throwable != null && thisClient.get() == mqttClient) {
                        onConnectionError(throwable);
                        Logger.e(TAG,  throwable);
                    }
                });
    }


    public void disconnect(){
        Logger.d(TAG, "disconnect({})", mConnectionId);
        try {
            // Asynchronous: the outcome reaches the disconnected listener; the catch sees only
            // exceptions thrown at once, such as the null client before any connect().
            mqttClient.disconnect();
        } catch (Throwable e) {
            Logger.e(TAG, "Error during disconnect({}): {}", mConnectionId, e.getMessage());
        }
    }


    /**
     * Reflects the listener-kept flag, so it follows the client's real state only as of the last
     * connected or disconnected event.
     */
    public boolean isConnected(){
        return checkConnection();
    }

    public void  subscribeToTopic(String topic){
        Logger.d(TAG, "subscribeToTopic({}): {}", mConnectionId, topic);
        // Without a connection, ERROR_CONNECTION is reported at once and nothing is sent; a broker
        // failure arrives later on the future's thread as ERROR_SUBSCRIBE_TO_TOPIC with the cause
        // message.
        if(checkConnection()) {
            // Subscribe to topic
            mqttClient.subscribeWith()
                    .topicFilter(topic)
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .send()
                    .whenComplete((mqtt3SubAck, throwable) -> {
                        if(throwable != null) {
                            if(mCallback != null) {
                                String errMsg = StringFormatUtils.format("Error subscribe to topic: {}, '{}'", topic, throwable.getMessage());
                                mCallback.onError(mConnectionId, MqttCallback.ERROR_SUBSCRIBE_TO_TOPIC, errMsg);
                            }
                        }
                    });
        }else{
            if(mCallback != null) {
                mCallback.onError(mConnectionId, MqttCallback.ERROR_CONNECTION, "invalid connection during 'subscribeToTopic'");
            }
        }
    }


    public void unsubscribeFromTopic(String topic){
        Logger.d(TAG, "unsubscribeFromTopic: {}", topic);
        // Same pattern as subscribeToTopic: ERROR_CONNECTION at once when not connected,
        // ERROR_UNSUBSCRIBE_FROM_TOPIC when the request fails.
        if(checkConnection()) {
            mqttClient.unsubscribeWith()
                    .topicFilter(topic)
                    .send()
                    .whenComplete((mqtt3UnsubAck, throwable) -> {
                        if(throwable != null) {
                            if(mCallback != null) {
                                String errMsg = StringFormatUtils.format("Error unsubscribe from topic: {}, '{}'", topic, throwable.getMessage());
                                mCallback.onError(mConnectionId, MqttCallback.ERROR_UNSUBSCRIBE_FROM_TOPIC, errMsg);
                            }
                        }
                    });
        }else{
            if(mCallback != null) {
                mCallback.onError(mConnectionId, MqttCallback.ERROR_CONNECTION, "invalid connection during 'unsubscribeFromTopic'");
            }
        }
    }

    public void publishMessage(String topic, String message, boolean retain){
        Logger.d(TAG, "publishMessage, topic:{}, payload:{}, retain:{}", topic, message, retain);
        // No connection check here: a prior connect() is required, because mqttClient is used
        // without a null test, and message must be non-null; the payload goes out as UTF-8 at QoS
        // 1.
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        mqttClient.publishWith()
                .topic(topic)
                .payload(data)
                .qos(MqttQos.AT_LEAST_ONCE)
                .retain(retain)
                .send()
                .whenComplete((mqtt3Publish, throwable) -> {
                    if(throwable != null) {
                        if(mCallback != null) {
                            String errMsg = StringFormatUtils.format("Publishing error to topic: {}, '{}'", topic, throwable.getMessage());
                            mCallback.onError(mConnectionId, MqttCallback.ERROR_PUBLISHING, errMsg);
                        }
                    }
                });
    }

    //*******************************************************************************************
    // PRIVATE
    //*******************************************************************************************
    private void onConnected(){
        Logger.d(TAG, "onConnected: {}", id + "-" + mConnectionId);
        // Set before listenToMessages(), which checks the connection and would otherwise report
        // ERROR_CONNECTION instead of registering.
        mConnected = true;
        // The publish callback stays with the client when it reconnects, so it is added once
        if(!mListening){
            mListening = true;
            listenToMessages();
        }
        if(mCallback != null) {
            mCallback.onConnected(mConnectionId);
        }
    }

    private void onConnectionError(Throwable throwable){
        Logger.d(TAG, "onConnectionError: {}", throwable.getMessage());
        // Clears the flag, so subscribe and unsubscribe report ERROR_CONNECTION until a later
        // connected event.
        mConnected = false;
        if(mCallback != null) {
            mCallback.onConnectionException(mConnectionId, throwable);
        }
    }

    private void onDisconnected(){
        Logger.d(TAG, "onDisconnected: {}", id + "-" + mConnectionId);
        mConnected = false;
        if(mCallback != null) {
            mCallback.onDisconnected(mConnectionId);
        }
    }

    private boolean checkConnection(){
        // True only when a client was built and its last listener event was a connection; the
        // client itself is not asked.
        return (mqttClient != null && mConnected);
    }


    private void listenToMessages(){
        Logger.d(TAG, "listenToMessages");
        if(checkConnection()) {
            // SUBSCRIBED delivers each incoming publish that matches one of this client's
            // subscriptions, whichever call made it.
            mqttClient.publishes(MqttGlobalPublishFilter.SUBSCRIBED, publish -> {
                String topic = publish.getTopic().toString();
                // Decoded with the platform default charset; publishMessage encodes as UTF-8.
                String message = new String(publish.getPayloadAsBytes());
                if (mCallback != null) {
                    mCallback.onMessage(mConnectionId, topic, message);
                }
            });
        }else{
            if(mCallback != null) {
                mCallback.onError(mConnectionId, MqttCallback.ERROR_CONNECTION, "invalid connection during 'listenToMessages'");
            }
        }
    }
}
