package com.belsaro.mdc.android.support.messaging;

import com.belsaro.android.lib.util.StringUtils;

/**
 * The push topics: a message the app's back-end sends to one of its topics comes from
 * "/topics/NAME" instead of the back-end's sender id.
 */
public class FrBaseTopics {

    public static final String TOPICS_PREFIX = "/topics/";

    private FrBaseTopics() {
    }

    /** Whether the message came through one of the app's topics. */
    public static boolean isInternal(String from) {
        return StringUtils.trim(from).startsWith(TOPICS_PREFIX);
    }
}
