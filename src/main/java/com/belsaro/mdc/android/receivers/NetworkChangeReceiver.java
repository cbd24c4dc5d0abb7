package com.belsaro.mdc.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.network.util.NetworkUtil;

/**
 * Receives the connectivity changes App registers it for and records the new connection state in
 * the log, so a failed call can be matched to the network it ran on.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "NETWORK_CHANGE_RECEIVER";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "onReceive() connectivity status {}", NetworkUtil.getConnectivityStatus(context));
    }
}
