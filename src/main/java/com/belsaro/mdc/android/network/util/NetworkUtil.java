package com.belsaro.mdc.android.network.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import okhttp3.HttpUrl;

/**
 * Network helpers: what connection the device has now, and the base of a URL.
 */
public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI          = 1;
    public static final int TYPE_MOBILE        = 2;
    public static final int TYPE_OTHER         = 3;

    private NetworkUtil() {
    }

    /** TYPE_NOT_CONNECTED when no network is connected, else the kind of the active one. */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:   return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE: return TYPE_MOBILE;
            default:                              return TYPE_OTHER;
        }
    }

    /**
     * Scheme, host and port of url, without a trailing slash: "http://127.0.0.1:8490/mdc/x?y"
     * gives "http://127.0.0.1:8490". Throws IllegalArgumentException for a text that is no http(s)
     * URL.
     */
    public static String getBaseUrl(String url) {
        HttpUrl httpUrl = HttpUrl.get(url);
        String base = httpUrl.newBuilder().encodedPath("/").query(null).fragment(null).username("").password("").build().toString();
        return base.substring(0, base.length() - 1);
    }
}
