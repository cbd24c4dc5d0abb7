package com.belsaro.mdc.android.support.barcode.intentbarcode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.mdc.android.support.barcode.BarcodeManager;

/**
 * The reader whose scanner app broadcasts each code: while open, it listens for the configured
 * action and reads the code from the configured extra.
 */
public class IntentBarcodeManager {
    public static final String TAG = "INTENT_BARCODE_MANAGER";

    private static IntentBarcodeManager instance = null;

    private final Context mContext;
    private BroadcastReceiver mReceiver = null;

    private IntentBarcodeManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized IntentBarcodeManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new IntentBarcodeManager(activity);
        }
        return instance;
    }

    /** Opening again with other parameters listens for those instead */
    public synchronized void open(IntentBarcodeParams params) {
        close();
        BarcodeManager.trackResumedActivity();
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String code = intent.getStringExtra(params.getExtra());
                if (code != null && !code.isEmpty()) {
                    BarcodeManager.onBarcodeRead(code);
                }
            }
        };
        // The scanner app is another app: the receiver takes its broadcasts
        IntentFilter filter = new IntentFilter(params.getAction());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, filter);
        }
        Logger.d(TAG, "open {}", params.getAction());
    }

    public synchronized void close() {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
            Logger.d(TAG, "close");
        }
    }
}
