package com.belsaro.mdc.android.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.belsaro.android.lib.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Classe di utilita per la copia dei file di configurazione nelle directory di default del dispositivo.
 */
public class AssetsUtil {

    public static final String TAG = "ASSETS_UTIL";
    private String mFilter = null;

    private AssetManager mAssetManager;


    public AssetsUtil(Context context) {
        mAssetManager = context.getAssets();
    }


    /**
     * Accetta file con nome che contiene la stringa passata in ingresso.
     * Se non viene impostato nessun filtro, allora tutti i files sono accettati
     */
    public void acceptFileFilter(String fileNamePattern){
        mFilter = fileNamePattern;
    }


    /**
     * Recursive copy that mirrors the asset path under the destination: copying "conf" into
     * "/data/x" puts "conf/a.xml" at "/data/x/conf/a.xml".
     */
    public void copy(String assetFolder, String destinationFolder) {

        Logger.d(TAG, "copy assets folder: {} into {}", assetFolder, destinationFolder);

        String[] assetsList;
        try {
            assetsList = mAssetManager.list(assetFolder);
            // An empty listing is taken to mean a single file rather than a folder.
            if (assetsList.length == 0) {
                copyFile(assetFolder, destinationFolder);
            } else {
                String fullName = destinationFolder + "/" + assetFolder;
                File path = new File(fullName);
                // The folder is created before recursing, so the files copied inside it have an
                // existing parent directory.
                FileUtils.forceMkdir(path);
                for (String file: assetsList) {
                    copy(assetFolder + "/" + file, destinationFolder);
                }
            }
        } catch (IOException e) {
            // Errors are only logged; a failed folder ends the copy without notice to the caller.
            Logger.e(TAG, "copy error: {}", e.getMessage());
        }
    }


    public void copyFile(String assetFolder, String destinationFolder) {
        try {

            // Check if the file is filtered or not. If filter is not declared we accept any file
            if (mFilter != null) {
                // The filter tests the full asset path, not just the file name, and is applied
                // only to files, so folders are still created.
                if (!assetFolder.contains(mFilter)) {
                    return;
                }
            }

            String fullName = destinationFolder + "/" + assetFolder;
            Logger.d(TAG, "copyFile: {} into {}", assetFolder, fullName);
            // Both streams are closed even when the copy fails; an existing destination file is
            // overwritten.
            try (InputStream in = mAssetManager.open(assetFolder); OutputStream out = new FileOutputStream(fullName);) {
                IOUtils.copy(in, out);
            }
        } catch (Exception e) {
            Logger.e(TAG, "copyFile error: {}", e.getMessage());
        }
    }

}
