package com.belsaro.mdc.android.eventbus;

import java.util.Map;

/**
 * A push message received on one of the app's topics, with its data.
 */
public class MessageTopicEvent {
    private final String topic;
    private final Map<String, String> data;

    public MessageTopicEvent(String topic, Map<String, String> data) {
        this.topic = topic;
        this.data = data;
    }
}
