/*
 * Listener contract that both MQTT connection classes report through: each event carries the
 * connection id, and onError pairs one of the four error-code constants with a readable message.
 */
package com.belsaro.mdc.android.support.mqtt;

/**
 * Mqtt callback
 */
public interface MqttCallback {
    String ERROR_CONNECTION = "ERROR_CONNECTION";
    String ERROR_SUBSCRIBE_TO_TOPIC = "ERROR_SUBSCRIBE_TO_TOPIC";
    String ERROR_UNSUBSCRIBE_FROM_TOPIC = "ERROR_UNSUBSCRIBE_FROM_TOPIC";
    String ERROR_PUBLISHING = "ERROR_PUBLISHING";
    void onError(String connectionId, String errorCode, String errorMsg);
    void onConnected(String connectionId);
    void onConnectionException(String connectionId, Throwable throwable);
    void onDisconnected(String connectionId);
    void onMessage(String connectionId, String topic, String data);
}
