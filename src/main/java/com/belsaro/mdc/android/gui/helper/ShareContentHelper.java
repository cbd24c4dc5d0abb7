package com.belsaro.mdc.android.gui.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Offers one of the app's own files to other apps through the share sheet, by a content link of
 * the app's FileProvider that the chosen app may read.
 */
public class ShareContentHelper {

    private static final String FILE_PROVIDER_AUTHORITY = "com.belsaro.mdc.android.gui.tignale.provider";

    public static void shareFileFromLocal(Activity activity, File file, String contentType) {
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(contentType);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, file.getName()));
    }
}
