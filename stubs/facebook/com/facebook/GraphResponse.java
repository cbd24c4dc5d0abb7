/*
 * Stand-in for the Facebook SDK's Graph response (facebook-core): the object Graph answered with,
 * null when the request failed.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject mJsonObject;

    GraphResponse(JSONObject jsonObject) {
        mJsonObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJsonObject;
    }

    @Override
    public String toString() {
        return "{Response: " + mJsonObject + "}";
    }
}
