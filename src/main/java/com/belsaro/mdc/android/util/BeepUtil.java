package com.belsaro.mdc.android.util;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.belsaro.android.lib.log.Logger;

/**
 * Plays a short system sound of the given kind.
 */
public class BeepUtil {

    public static final String TAG = "BEEP_UTIL";

    public enum BeepType {
        NOTIFICATION
    }

    private final Context mContext;

    public BeepUtil(Context context) {
        mContext = context;
    }

    /** Plays the device's default sound for the type; a device with none stays silent. */
    public void beep(BeepType type) {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = uri == null ? null : RingtoneManager.getRingtone(mContext, uri);
        if (ringtone == null) {
            Logger.w(TAG, "beep {}: no sound available", type);
            return;
        }
        ringtone.play();
    }
}
