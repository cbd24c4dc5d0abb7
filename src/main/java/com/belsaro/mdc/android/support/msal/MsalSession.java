/*
 * Stores the signed-in account id and the access and ID tokens in one private SharedPreferences
 * file, with one string key for each. The save and clear helpers are package-private, so only code
 * in this package writes these values, while the token getters are public. Writes use apply, which
 * updates values in memory at once and saves them to disk in the background. Getters return null
 * for a key that was never saved or was removed by clearPrefs.
 */
package com.belsaro.mdc.android.support.msal;

import android.content.Context;
import android.content.SharedPreferences;

public class MsalSession {

    public final static String FILE_PREFS = "FilePrefs_IntuneMDC";
    public final static String TOKEN = "mstoken";
    public final static String IDTOKEN = "msidtoken";
    public final static String AAD_ID = "msaadID";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(FILE_PREFS, Context.MODE_PRIVATE);
    }

    static void clearPrefs(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.clear();
        editor.apply();
    }

    static void saveToken(Context context, String token, String idtoken) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(TOKEN, token);
        editor.putString(IDTOKEN, idtoken);
        editor.apply();
    }

    public static String getAccessToken(Context context) {
        return getSharedPreferences(context).getString(TOKEN, null);
    }

    public static String getIdToken(Context context) {
        return getSharedPreferences(context).getString(IDTOKEN, null);
    }

    static void saveAadID(Context context, String aadID) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(AAD_ID, aadID);
        editor.apply();
    }

    static String getAadID(Context context) {
        return getSharedPreferences(context).getString(AAD_ID, null);
    }
}
