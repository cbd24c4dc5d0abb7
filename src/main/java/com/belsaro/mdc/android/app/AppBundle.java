/*
 * Installs and inspects the app's bundles, which live as unzipped folders under a modules folder
 * in the app's private files directory, each described by a descriptor.json or
 * mdcx-bundle-info.json file. download posts a bundle id to the server and streams the returned
 * zip into tmp/modules. It then checks the zip's size and the API level in its descriptor,
 * replaces the bundle's folder under modules, and reports each stage to a BundleDownloadLister.
 * copyFromAssetsToBundleFolder fills the same modules folder from zips packed in the app's assets,
 * guarded by a build count marker file so the copy runs once per build.
 * getBundleToUpdateForCurrentApiLevel and getBundlesVersion read the descriptors of the bundles
 * listed in the database, to pick bundles to download again and to show their versions; download
 * and the asset copy also share the tmp/modules folder.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.widget.Toast;

import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.model.JSONModel;
import com.belsaro.android.lib.util.ClosableUtils;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.FileZipUtils;
import com.belsaro.android.lib.util.FolderUtils;
import com.belsaro.android.lib.util.NumberUtils;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.network.util.ServerEndPointUtil;
import com.belsaro.mdc.android.store.datamodelext.BundleExt;
import com.belsaro.mdc.android.support.os.OSHandler;
import com.belsaro.mdc.android.util.AssetsUtil;
import com.belsaro.mdc.android.util.JSONUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Singleton with no instance fields; each method works from its arguments, the app's files
 * directory and the AppLogin and AppDb singletons.
 */
public class AppBundle {

    private static final String TAG = "APP_BUNDLE";
    /**
     * Lazily created single instance handed out by getInstance.
     */
    private static AppBundle me = null;
    /**
     * Minimum gap between two onProgress posts while streaming; a download lasting one second
     * gives about ten progress calls plus the final one.
     */
    private static final int PROGRESS_EVERY_MILLIS = 100;
    /**
     * Bytes requested from the response stream per loop pass; each pass writes exactly the count
     * read, which may be fewer than this.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 4096;

    private AppBundle() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static AppBundle getInstance() {
        if (me == null) {
            me = new AppBundle();
        }
        return me;
    }


    /**
     * Callbacks for one download call. onStart is called directly, after the request is queued;
     * every other method runs from a Runnable posted to the OSHandler created in that call. Each
     * path through the response or failure callback posts at most one of onDone or onError.
     */
    public interface BundleDownloadLister {

        //error status codes
        String STATUS_CODE_ERROR_BUNDLE_VERSION = "ERROR_BUNDLE_VERSION";
        /**
         * Passed to onError when the saved zip's length differs from the response's content
         * length, or the file is empty when that length is unknown.
         */
        String STATUS_CODE_ERROR_FILE_SIZE = "ERROR_FILE_SIZE";
        /**
         * Used only when the final unzip into the modules folder throws; a failure of the first
         * unzip into tmp is reported as STATUS_CODE_ERROR_GENERAL instead.
         */
        String STATUS_CODE_ERROR_UNZIP = "ERROR_UNZIP";
        /**
         * Covers transport failures, non-OK responses other than a missing bundle version, and any
         * exception while streaming, checking the size or reading the descriptor.
         */
        String STATUS_CODE_ERROR_GENERAL = "ERROR_GENERAL";

        /**
         * Bundle download started
         */
        void onStart();

        /**
         * Bundle download progress.
         *
         * @param downloadSize  number of bytes downloaded
         * @param totalSize  total file size
         */
        void onProgress(long downloadSize, long totalSize);

        /**
         * Bundle downloaded and extracted.
         */
        void onDone();

        /**
         * An error occurred during download/extraction process
         *
         * @param statusCode  - errors code
         * @param message  error description
         */
        void onError(String statusCode, String message);

    }


    /**
     * Starts an asynchronous POST for one bundle and returns at once; the outcome arrives through
     * lister. The server URL comes from AppLogin's connection parameters, so getConnectionParams
     * must return them. Folder creation and request setup happen before the call is queued. If any
     * of them throws, the error is only logged and lister gets no callback at all, not even
     * onStart.
     */
    public void download(final Context context, final BundleExt bundle, final BundleDownloadLister lister) {

        AppLogin appLogin = AppLogin.getInstance();
        String serverUrl = appLogin.getConnectionParams().getServerUrl();
        String url = serverUrl + ServerEndPointUtil.getPath(ServerEndPointUtil.Path.DOWNLOAD_BUNDLE);

        String tmpFolderPath = context.getFilesDir().getAbsolutePath() + "/tmp";
        final File tmpFolder = new File(tmpFolderPath);

        String tmpFolderModulesPath = tmpFolderPath + "/modules";
        final File tmpFolderModules = new File(tmpFolderModulesPath);

        String modulesFolderPath = context.getFilesDir().getAbsolutePath() + "/modules";
        final File modulesFolder = new File(modulesFolderPath);

        // The zip is named after the bundle id, so a later download of the same bundle overwrites
        // any earlier temporary file.
        final File tmpBundleFile = new File(tmpFolderModules, bundle.getBundleId() + ".zip");
        Logger.d(TAG, "tmpBundleFile: {}", new Object[]{tmpBundleFile.getAbsolutePath()});

        // Created on the thread that calls download; every listener call made from the network
        // callback goes through it.
        final OSHandler osHandler = new OSHandler();

        try {

            // The folders are created here because the callback writes into tmp/modules and later
            // unzips into modules without checking that they exist.
            if (!tmpFolder.exists()) {
                FileUtils.forceMkdir(tmpFolder);
            }
            if (!tmpFolderModules.exists()) {
                FileUtils.forceMkdir(tmpFolderModules);
            }
            if (!modulesFolder.exists()) {
                FileUtils.forceMkdir(modulesFolder);
            }

            MdcHttpRequestCallback callback = new MdcHttpRequestCallback() {

                @Override
                public void onFailure(IOException ex) {
                    // Nothing has been opened or written at this point, so only a general error is
                    // reported.
                    Logger.d(TAG, "download().onFailure() downloading bundle {} error ({})", new Object[]{bundle.getBundleId(), ex.getMessage()});
                    osHandler.post(() -> lister.onError(BundleDownloadLister.STATUS_CODE_ERROR_GENERAL, "Download error bundle '" + bundle.getBundleId() + "'"));
                }

                @Override
                public void onResponse(MdcHttpResponse response) {
                    Logger.d(TAG, "download().onResponse() - Downloading bundle {}, {}, response {}", new Object[] {bundle.getBundleId(), tmpBundleFile.getAbsolutePath(), response});
                    // Only an OK response is treated as a zip body; every other status goes to the
                    // else branch, which reads the body as a JSON error.
                    if (response.isOk()) {
                        BufferedInputStream in = null;
                        FileOutputStream fout = null;
                        try {
                            // ----------------------
                            // 1) download file
                            // ----------------------
                            long fileLength = response.getContentLength();

                            in = new BufferedInputStream(response.getBodyAsInputStream());
                            // Opening the output stream truncates any zip left by an earlier
                            // attempt for the same bundle.
                            fout = new FileOutputStream(tmpBundleFile);
                            // Read input stream and write in output file
                            long start = System.currentTimeMillis();
                            final byte buffer[] = new byte[DOWNLOAD_BUFFER_SIZE];
                            int count;

                            // size counts the bytes written so far. fileLength may be negative
                            // when the response carries no known length; progress then passes that
                            // value through unchanged.
                            long size = 0;
                            while ((count = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, count);
                                size += count;
                                long now = System.currentTimeMillis();
                                // Throttles progress: a post happens only when at least
                                // PROGRESS_EVERY_MILLIS have passed since the last one, so with
                                // reads arriving every 10 ms about one pass in ten posts.
                                if (now - start >= PROGRESS_EVERY_MILLIS) {
                                    start = now;
                                    // Copied into a final local because the lambda runs later on
                                    // the handler while size keeps growing.
                                    final long localSize = size;
                                    osHandler.post(() -> lister.onProgress(localSize, fileLength));
                                }
                            }
                            // Posted once the stream ends, so the listener sees completion even if
                            // the last throttled post was well short of it; with an unknown length
                            // of -1 both arguments are -1.
                            osHandler.post(() -> lister.onProgress(fileLength, fileLength));

                            // Closed before the size check and the unzip so that both see every
                            // written byte; the catch below closes them again for the case where
                            // the loop threw.
                            ClosableUtils.closeSilently(fout);
                            ClosableUtils.closeSilently(in);

                            Logger.d(TAG, "download().onResponse() - bundle {}, now checking size, expected {} bytes", new Object[] { bundle.getBundleId(), fileLength });

                            // ----------------------
                            // 2) check size
                            // ----------------------
                            boolean fileSizeOk = _checkFileSize(tmpBundleFile, fileLength);
                            // On a mismatch the partial zip stays in tmp/modules and nothing under
                            // modules is touched; the next download of this bundle overwrites it.
                            if (!fileSizeOk) {
                                Logger.d(TAG, "download().onResponse() - bundle {} invalid size", new Object[] { bundle.getBundleId() });
                                osHandler.post(() -> lister.onError(BundleDownloadLister.STATUS_CODE_ERROR_FILE_SIZE, "Mismatch bundle '" + bundle.getBundleId() + "' size"));
                                return;
                            }

                            Logger.d(TAG, "download().onResponse() - bundle {} correct size", new Object[] { bundle.getBundleId() });

                            // ----------------------
                            // 3) check bundle API level
                            // ----------------------
                            FileZipUtils.unzip(tmpBundleFile.getAbsolutePath(), tmpFolderModules.getAbsolutePath());
                            // The first unzip goes into tmp/modules only to read the descriptor.
                            // The archive is expected to hold a top-level folder named after the
                            // bundle id, which is where the descriptor is looked up.
                            File bundleFolder = new File(tmpFolderModulesPath, bundle.getBundleId());
                            File bundleDescriptorFile = new File(bundleFolder, "descriptor.json");
                            // descriptor.json is preferred and mdcx-bundle-info.json is the
                            // fallback; getBundleToUpdateForCurrentApiLevel and getBundlesVersion
                            // use the same order.
                            if (!bundleDescriptorFile.exists()) {
                                bundleDescriptorFile = new File(bundleFolder, "mdcx-bundle-info.json");
                            }
                            JSONObject jsonObject = JSONUtil.objectFromFile(bundleDescriptorFile);
                            String apiLevelBundleSource = JSONUtil.getString(jsonObject, "mdcx-api-level");
                            // only bundles built for API level 4 are installed
                            if (NumberUtils.toInt(apiLevelBundleSource) != AppGlobalConstant.NATIVE_MODULE_API_LEVEL) {
                                // A level mismatch in either direction skips installation. The tmp
                                // copy is removed, the installed folder under modules is left as
                                // it was, and the listener still gets onDone rather than an error.
                                Logger.d(TAG, "download().onResponse() - bundle {} not override different API_LEVEL", new Object[] { bundle.getBundleId() });
                                FolderUtils.deleteRecursively(bundleFolder);
                                bundleFolder.delete();

                                osHandler.post(lister::onDone);
                                return;
                            }

                            // ----------------------
                            // 4) forse delete bundle folder
                            // ----------------------
                            File bundleFolderDestination = new File(modulesFolderPath, bundle.getBundleId());
                            // The old folder is deleted first so that files dropped from the new
                            // version do not linger beside the freshly unzipped ones.
                            if (bundleFolderDestination.exists()) {
                                Logger.d(TAG, "download().onResponse() - bundle {} deleting existing bundle folder {}", new Object[] { bundle.getBundleId(), bundleFolderDestination.getAbsolutePath() });
                                FolderUtils.deleteRecursively(bundleFolderDestination);
                                Logger.d(TAG, "download().onResponse() - bundle {} deleted bundle folder ", new Object[] { bundle.getBundleId() });
                            }

                            // ----------------------
                            // 5) unzip file
                            // ----------------------
                            Logger.d(TAG, "download().onResponse() - unzip bundle {}, in {}", new Object[]{tmpBundleFile, modulesFolderPath});
                            // Unzip errors here get their own status code. The installed folder
                            // was already deleted above, so after a failure here the bundle has no
                            // installed copy until a later download succeeds.
                            try {
                                FileZipUtils.unzip(tmpBundleFile.getAbsolutePath(), modulesFolderPath);

                                // delete temp bundle zip file
                                boolean deleted = tmpBundleFile.delete();
                                // The zip is removed only after a successful unzip; the delete
                                // result is logged, not acted on.
                                Logger.d(TAG, "download().onResponse() - unzipped bundle {}, deleted {}", new Object[]{tmpBundleFile, deleted});

                                osHandler.post(lister::onDone);
                            } catch (Exception unzipEx) {
                                Logger.e(TAG, unzipEx, "download().onResponse() - unzip error {}", new Object[]{tmpBundleFile.getAbsolutePath()});
                                osHandler.post(() -> lister.onError(BundleDownloadLister.STATUS_CODE_ERROR_UNZIP, "Unzip bundle '" + bundle.getBundleId() + "' error"));
                            }

                        } catch (Exception ex) {
                            // Reached on stream, size-check, first-unzip or descriptor errors;
                            // closing again covers streams still open when the copy loop threw.
                            ClosableUtils.closeSilently(fout);
                            ClosableUtils.closeSilently(in);
                            Logger.e(TAG, ex, "download().onResponse() - bundle {} error", new Object[]{bundle.getBundleId()});
                            osHandler.post(() -> lister.onError(BundleDownloadLister.STATUS_CODE_ERROR_GENERAL, "Download error bundle '" + bundle.getBundleId() + "'"));
                        }

                    } else {
                        // The error body is read as text and parsed as a JSON object with status
                        // and message fields.
                        String bodyError = response.getBodyAsString();
                        Logger.d(TAG, "download().onResponse() - bundle '{}' http error {}, response body {}", new Object[]{bundle.getBundleId(), response.code(), bodyError});

                        JSONObject jsonObject = JSONUtil.objectFromString(bodyError);
                        if (jsonObject != null) {
                            String status = JSONUtil.getString(jsonObject, "status");
                            String message = JSONUtil.getString(jsonObject, "message");
                            // BUNDLE_VERSION_NOT_FOUND is the one server status mapped to its own
                            // code; status is null-checked because the field may be absent.
                            if (status != null && status.equals("BUNDLE_VERSION_NOT_FOUND")) {
                                osHandler.post(() -> lister.onError(BundleDownloadLister.STATUS_CODE_ERROR_BUNDLE_VERSION, "Mismatch bundle '" + bundle.getBundleId() + "' native version"));
                            } else {
                                osHandler.post(() -> lister.onError(BundleDownloadLister.STATUS_CODE_ERROR_GENERAL, "Download error bundle '" + bundle.getBundleId() + "' Server status: " + status + ", message: " + message));
                            }
                        } else {
                            // The body was not JSON, since objectFromString returned null, so a
                            // generic message is sent.
                            osHandler.post(() -> lister.onError(BundleDownloadLister.STATUS_CODE_ERROR_GENERAL, "Download error bundle '" + bundle.getBundleId() + "'"));
                        }
                    }
                }

            };


            // The request body is ReqBundle serialized to JSON, carrying the bundle id and the os
            // value.
            RequestBody body = RequestBody.create(new ReqBundle(bundle.getBundleId()).toJson(), MdcHttpClient.MEDIA_TYPE_JSON);
            Request request = new Request.Builder().url(url).post(body).build();

            MdcHttpRequest mdcHttpRequest = new MdcHttpRequest( serverUrl, request, MdcHttpRequest.RequestHeader.BEARER_AND_MDC);
            // Only queues the request; the callback runs when a response or failure arrives, so
            // download returns before any of its steps have run.
            MdcHttpClient.getInstance().asyncExecute(mdcHttpRequest, callback);

            // Unlike the other listener calls, this one is not posted and runs on the caller's
            // thread.
            lister.onStart();

        } catch (Exception e) {
            // Catches failures in folder creation and request building; lister is not told about
            // them.
            Logger.e(TAG, e, "download() - bundleId {}", new Object[] { bundle.getBundleId() });
        }
    }



    /**
     * Installs the bundle zips shipped in the assets modules folder into the modules folder, at
     * most once per app build. buildcount.dat records the build whose assets were installed, and
     * when it reads 10353 nothing is copied. The marker is written only if every zip unzipped, so
     * any failure makes the next call retry them all. Names of the zips that failed are shown in a
     * long Toast.
     */
    public void copyFromAssetsToBundleFolder(final Context context) {

        final String internalPackagePath = context.getFilesDir().getAbsolutePath();
        final File buildCountFile = new File(internalPackagePath, "buildcount.dat");

        boolean needToCopyAssets = true;
        final StringBuilder errorBundleCopy = new StringBuilder();
        // One-element array used as a mutable flag; any unzip failure clears it, and it is checked
        // before the marker is written.
        final boolean allAssetsCopyCorrectly[] = new boolean[]{true};

        try {
            Logger.d(TAG, "copyFromAssetsToBundleFolder() - Check build count file ");
            // A missing or unreadable marker throws and lands in the catch, which leaves
            // needToCopyAssets true.
            String buildCountFileText = FileUtils.readFileToString(buildCountFile, Charset.defaultCharset());
            // 10353 is the app build count
            Logger.d(TAG, "copyFromAssetsToBundleFolder() - {} found,  build count: {}, app build count: {}", new Object[]{"buildcount.dat", buildCountFileText, 10353});
            int buildCount = NumberUtils.toInt(buildCountFileText);
            // Any other value, for example 10352 written by an earlier build, forces a fresh copy.
            if (buildCount == 10353) {
                needToCopyAssets = false;
                Logger.d(TAG, "copyFromAssetsToBundleFolder() - Build count are same, skip to copy assets");
            }
        } catch (Exception e) {
            Logger.d(TAG, "copyFromAssetsToBundleFolder() - {} not found", new Object[]{"buildcount.dat"});
        }

        if (needToCopyAssets) {
            String tmpFolderPath = internalPackagePath + "/tmp";
            final File tmpFolder = new File(tmpFolderPath);

            String modulesFolderPath = tmpFolderPath + "/modules";
            final File tmpFolderModules = new File(modulesFolderPath);

            String modulesOrigFolderPath = internalPackagePath + "/modules";
            final File modulesFolder = new File(modulesOrigFolderPath);

            // ----------------------
            // 1) clean folder in tmp folder
            // ----------------------
            try {
                // Clears zips left by an earlier run, including a pending download's temporary
                // zip, so only the asset zips are processed below; a failure here is ignored.
                FolderUtils.deleteRecursively(tmpFolderModules);
            } catch (Exception ex) {
            }

            try {

                // ----------------------
                // 2) rebuilt destination folder
                // ----------------------
                if (!tmpFolder.exists()) {
                    FileUtils.forceMkdir(tmpFolder);
                }
                if (!tmpFolderModules.exists()) {
                    FileUtils.forceMkdir(tmpFolderModules);
                }
                if (!modulesFolder.exists()) {
                    FileUtils.forceMkdir(modulesFolder);
                }

                // ----------------------
                // 3) copy assets
                // ----------------------
                AssetsUtil assetsUtil = new AssetsUtil(context);
                // The loop below lists tmp/modules, so the assets modules folder is expected to
                // end up there after being copied into tmp.
                assetsUtil.copy("modules", tmpFolderPath);

                // ----------------------
                // 4) unzip all zip file in tmp folder
                // ----------------------
                String tmpFileList[] = tmpFolderModules.list();
                // list() returns null if the folder is missing or unreadable; then nothing is
                // unzipped, and the marker is still written because no failure was recorded.
                if (tmpFileList != null) {

                    String bundleFile;
                    for (String item : tmpFileList) {
                        Logger.d(TAG, "copyFromAssetsToBundleFolder() - found tmp file {}", new Object[]{item});

                        // Only .zip entries are installed; other copied files stay in tmp/modules
                        // until the next run clears it.
                        if (item.endsWith(".zip")) {
                            Logger.d(TAG, "copyFromAssetsToBundleFolder() - Unzip bundle {}, in {}", new Object[]{item, modulesOrigFolderPath});
                            bundleFile = tmpFolderModules.getAbsolutePath() + "/" + item;

                            File bundleZipFile = new File(bundleFile);

                            // delete old unzipped folder, failures are ignored
                            try {
                                // The target is modules/<zip name without extension>, so sales.zip
                                // replaces modules/sales; this relies on each zip's top-level
                                // folder having the zip's base name.
                                final File bundleFolder = new File(modulesOrigFolderPath, FileNameUtils.getBaseName(item));
                                FolderUtils.deleteRecursively(bundleFolder);
                                Logger.d(TAG, "copyFromAssetsToBundleFolder() - deleted bundle subfolder {}", new Object[]{bundleFolder.getAbsolutePath()});
                            } catch (Exception e) { }

                            try {
                                // unzip
                                FileZipUtils.unzip(bundleFile, modulesOrigFolderPath);
                                // Each zip is deleted after its own successful unzip; failed ones
                                // remain in tmp/modules.
                                boolean deleted = bundleZipFile.delete();
                                Logger.d(TAG, "copyFromAssetsToBundleFolder() - Unzipped bundle {}, deleted {}", new Object[]{item, deleted});

                            } catch (Exception ex) {
                                // Failed names are joined with newlines, so failures of a.zip and
                                // then b.zip appear on two separate lines in the Toast.
                                if (!errorBundleCopy.toString().isEmpty()) {
                                    item = "\n" + item;
                                }
                                errorBundleCopy.append(item);
                                allAssetsCopyCorrectly[0] = false;
                                Logger.e(TAG, ex, "copyFromAssetsToBundleFolder() - unzip bundle error {}", new Object[]{bundleFile});
                            }
                        } else {
                            Logger.d(TAG, "copyFromAssetsToBundleFolder() - tmp file {} skipped", new Object[]{item});
                        }
                    }
                }

                // ----------------------
                // 5) store buildcount
                // ----------------------
                if (allAssetsCopyCorrectly[0]) {
                    // Reached only when no unzip failed, so after any failure the next call copies
                    // everything again.
                    Logger.d(TAG, "copyFromAssetsToBundleFolder() - Writing {} file", new Object[]{"buildcount.dat"});
                    FileUtils.write(buildCountFile, String.valueOf(10353), Charset.defaultCharset());
                }

            } catch (Exception ex) {
                // Errors from folder creation or the asset copy land here. The marker is not
                // written and nothing is added to errorBundleCopy for them, so they produce no
                // Toast.
                Logger.e(TAG, "copyFromAssetsToBundleFolder error: {}", new Object[]{ex.getMessage()});
            }
        }


        // Shown when at least one zip failed to unzip; Toast.makeText needs the calling thread to
        // have a Looper.
        if (!errorBundleCopy.toString().isEmpty()) {
            Toast.makeText(context, "copyFromAssetsToBundleFolder() - Error during initializing static bundle:\n" + errorBundleCopy.toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns the database bundles, in getOrderedBundles order, whose installed copy should be
     * downloaded again. These are bundles with no descriptor, with one that does not parse, or
     * with an mdcx-api-level below NATIVE_MODULE_API_LEVEL; bundles at or above that level are
     * left out. Null entries are skipped, and an exception stops the scan and returns the bundles
     * found so far.
     */
    public ArrayList<BundleExt> getBundleToUpdateForCurrentApiLevel(Context context) {

        ArrayList<BundleExt> bundlesToUpdate = new ArrayList<>();

        String modulesFolderPath = context.getFilesDir().getAbsolutePath() + "/modules";
        File modulesFolder = new File(modulesFolderPath);

        try {
            List<BundleExt> bundlesList = AppDb.getInstance().getDAOFactory().getDAOBundle().getOrderedBundles();
            for (BundleExt bundle : bundlesList) {

                if (bundle != null) {

                    boolean bundleNeedUpdate = false;
                    // Looks in modules/<bundleId>, the same place download and the asset copy
                    // unzip into.
                    File localBundleFolder = new File(modulesFolder, bundle.getBundleId());

                    Logger.d(TAG, "getBundleToUpdateForCurrentApiLevel - checking bundle {}", new Object[] { localBundleFolder.getAbsolutePath() });

                    File descriptorFile = new File(localBundleFolder, "descriptor.json");
                    if (!descriptorFile.exists()) {
                        descriptorFile = new File(localBundleFolder, "mdcx-bundle-info.json");
                    }

                    if (descriptorFile.exists()) {
                        JSONObject jsonObject = JSONUtil.objectFromFile(descriptorFile);
                        if (jsonObject != null) {
                            // A descriptor saying 2, for instance, puts the bundle on the list
                            // whenever NATIVE_MODULE_API_LEVEL is higher than 2.
                            int apiLevel = NumberUtils.toInt(JSONUtil.getString(jsonObject, "mdcx-api-level"));

                            Logger.d(TAG, "getBundleToUpdateForCurrentApiLevel - bundle {} api level {}", new Object[]{bundle.getBundleId(), apiLevel});

                            // bundles below API level 4 need update
                            if (apiLevel < AppGlobalConstant.NATIVE_MODULE_API_LEVEL) {
                                bundleNeedUpdate = true;
                            }
                        } else {
                            // Treated like a missing descriptor, because the installed copy cannot
                            // be checked.
                            bundleNeedUpdate = true;
                            Logger.d(TAG, "getBundleToUpdateForCurrentApiLevel - local bundle descriptor invalid for bundle {}", new Object[] { bundle.getBundleId() });
                        }
                    } else {
                        bundleNeedUpdate = true;
                        Logger.d(TAG, "getBundleToUpdateForCurrentApiLevel - local bundle descriptor not found for bundle {}", new Object[] { bundle.getBundleId() });
                    }

                    if (bundleNeedUpdate) {
                        bundlesToUpdate.add(bundle);
                        Logger.d(TAG, "getBundleToUpdateForCurrentApiLevel - bundle {} need update", new Object[] { bundle.getBundleId() });
                    } else {
                        Logger.d(TAG, "getBundleToUpdateForCurrentApiLevel - bundle {} is up to date", new Object[] { bundle.getBundleId() });
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e, "getBundleToUpdateForCurrentApiLevel()", new Object[0]);
        }

        return bundlesToUpdate;
    }

    /**
     * Immutable holder of three strings describing one installed bundle; getBundlesVersion sets
     * all three to N.N when the descriptor cannot be read.
     */
    public static class BundleVersion {
        private String version;
        private String apiLevel;
        private String dateTime;

        public BundleVersion(String version, String apiLevel, String dateTime) {
            this.version = version;
            this.apiLevel = apiLevel;
            this.dateTime = dateTime;
        }

        public String getVersion() {
            return version;
        }

        public String getApiLevel() {
            return apiLevel;
        }

        public String getDateTime() {
            return dateTime;
        }
    }

    /**
     * Maps each database bundle id to the version, API level and build time read from its
     * installed descriptor. A missing or unparseable descriptor yields N.N for all three, and a
     * bundle id listed twice keeps its last entry. An exception stops the scan and returns the
     * entries collected so far.
     */
    public HashMap<String, BundleVersion> getBundlesVersion(Context context) {

        HashMap<String, BundleVersion> bundlesVersion = new HashMap<>();

        String modulesFolderPath = context.getFilesDir().getAbsolutePath() + "/modules";
        File modulesFolder = new File(modulesFolderPath);
        // Formats in the device's default time zone and locale; the descriptor's timestamp is read
        // as milliseconds since the epoch, so 0 in a UTC zone gives 01/01/1970 00:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        try {
            List<BundleExt> bundlesList = AppDb.getInstance().getDAOFactory().getDAOBundle().getOrderedBundles();
            for (BundleExt bundle : bundlesList) {

                if (bundle != null) {
                    Logger.d(TAG, "getBundlesVersion - checking bundle {}", new Object[] { bundle.getBundleId() });
                    File localBundleFolder = new File(modulesFolder, bundle.getBundleId());

                    File descriptorFile = new File(localBundleFolder, "descriptor.json");
                    if (!descriptorFile.exists()) {
                        descriptorFile = new File(localBundleFolder, "mdcx-bundle-info.json");
                    }

                    String version = "N.N";
                    String dateTime = "N.N";
                    String apiLevel = "N.N";
                    if (descriptorFile.exists()) {
                        JSONObject jsonObject = JSONUtil.objectFromFile(descriptorFile);
                        if (jsonObject != null) {
                            version = JSONUtil.getString(jsonObject, "mdcx-app-version");
                            apiLevel = JSONUtil.getString(jsonObject, "mdcx-api-level");
                            dateTime = sdf.format(new Date(JSONUtil.getLong(jsonObject, "timestamp")));
                        }
                    }
                    bundlesVersion.put(bundle.getBundleId(), new BundleVersion(version, apiLevel, dateTime));
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e, "getBundleToUpdateForCurrentApiLevel()", new Object[0]);
        }

        return bundlesVersion;
    }


    /**
     * Compares the saved zip with the response's content length. A negative length means no size
     * was sent, so any non-empty file passes: -1 with 2048 bytes on disk gives true, while 0 bytes
     * gives false. Otherwise the sizes must match exactly, so 5000 expected and 4096 written gives
     * false. Any exception counts as a mismatch.
     */
    final boolean _checkFileSize(File file, long fileLength) {
        try {
            long localFileLength = file.length();
            if (fileLength < 0) {
                return localFileLength > 0;
            } else {
                return localFileLength == fileLength;
            }
        } catch (Exception ex) {
            return false;
        }
    }


    /**
     * JSON body of the bundle download request, holding the bundle id and a fixed os value of
     * Android; download posts its toJson() output.
     */
    private class ReqBundle extends JSONModel {

        final String OS = "Android";
        private String os = OS;

        private String bundleId;

        ReqBundle(String bundletId) {
            this.bundleId = bundletId;
        }

    }

}
