/*
 * Exposes promise-based methods to the JavaScript side of a React Native app for bundled images,
 * local resources and remote blobs. Bundled drawables come back as Base64 PNG text. Local
 * resources are stored, read, deleted and shared through the AppResources singleton. Blobs and
 * files are downloaded from, or uploaded to, URLs built from AppConfig or AppLogin, and transfers
 * emit progress events while they run. Gallery and document pickers launch an Intent through
 * FrmMdcApp.showForm; the callback copies each chosen item into local storage, may shrink images,
 * and only then settles the promise. Descriptor results reach JavaScript through the getReturnMap
 * overloads.
 */
package com.belsaro.mdc.android.modules;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.BitmapUtils;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.R;
import com.belsaro.mdc.android.app.AppConfig;
import com.belsaro.mdc.android.app.AppLogin;
import com.belsaro.mdc.android.app.AppLogin.ConnectionParams;
import com.belsaro.mdc.android.app.AppResources;
import com.belsaro.mdc.android.app.AppResources.DownloadResourceListener;
import com.belsaro.mdc.android.app.AppResources.ResourceDescriptor;
import com.belsaro.mdc.android.app.AppResources.ResourceDescriptorContent;
import com.belsaro.mdc.android.app.AppResources.UploadBlobFileDescriptor;
import com.belsaro.mdc.android.app.AppResources.UploadResourceListener;
import com.belsaro.mdc.android.gui.FrmMdcApp;
import com.belsaro.mdc.android.gui.base.MdcActivityResultLauncher;
import com.belsaro.mdc.android.gui.helper.FilePickerHelper;
import com.belsaro.mdc.android.gui.helper.ShareContentHelper;
import com.belsaro.mdc.android.modules.excepion.ResourceModuleErrors;
import com.belsaro.mdc.android.modules.util.NativeMapUtils;
import com.belsaro.mdc.android.util.crypto.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;

/**
 * Most bridge entry points hand their outcome back by resolving or rejecting the Promise they are
 * given, often later from a listener or picker callback. deleteLocalResource and shareFile take no
 * promise and only log failures. The class keeps no fields of its own beyond constants.
 */
public class ResourceModuleMdcReact extends AModuleMdcReact {

    /**
     * getName returns this value. The unzip methods also build their rejection errors from it.
     */
    public static final String NAME = "ResourceModule";
    public static final String TAG = "RESOURCE_MODULE";

    /**
     * These event names go out with maps from getReturnMap(key, count, total). Downloads use the
     * first and uploads the second, so JavaScript can tell the two kinds of transfer apart.
     */
    private static final String EVENT_NAME_DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    private static final String EVENT_NAME_UPLOAD_PROGRESS = "UPLOAD_PROGRESS";

    public ResourceModuleMdcReact(ReactApplicationContext reactContext, FrmMdcApp frmMdcApp, String moduleName) {
        super(reactContext, frmMdcApp, moduleName);
    }

    /***************************
     * User API
     ****************************/

    @ReactMethod
    public void getRawBlob(String blobId, boolean isPublic, Promise promise) {
        // The promise is not settled here; _getRawBlob settles it from its download listener once
        // the transfer finishes.
        Logger.d(TAG, "getRawBlob");
        _getRawBlob(blobId, isPublic, promise);
    }

    @ReactMethod
    public void getRawBlobEx(String blobId, ReadableMap options, Promise promise) {
        // Rejects at once, whatever options are passed.
        promise.reject(new Exception("Method unavailable if GOAL enabled"));
    }

    @ReactMethod
    public void getRawFile(String url, boolean isPublic, Promise promise) {
        // _getRawFile accepts both absolute http(s) URLs and paths relative to the server URL.
        _getRawFile(url, isPublic, promise);
    }

    @ReactMethod
    public void getRawBlobAndUnzip(String blobId, boolean isPublic, Promise promise) {
        // Both unzip variants reject at once with the error ResourceModuleErrors builds for NAME
        // and the method name.
        promise.reject(ResourceModuleErrors.methodNotImplementedException(NAME, "getRawBlobAndUnzip()"));
    }

    @ReactMethod
    public void getRawFileAndUnzip(String url, boolean isPublic, Promise promise) {
        promise.reject(ResourceModuleErrors.methodNotImplementedException(NAME, "getRawFileAndUnzip()"));
    }

    @ReactMethod
    public void getAppIcon(Promise promise) {
        // getImgB64FromResource yields null when the drawable cannot be decoded, so this resolves
        // with null instead of rejecting; the other logo methods behave the same way.
        String b64 = getImgB64FromResource(R.drawable.mdc_icon, "mdc_icon");
        promise.resolve(b64);
    }

    @ReactMethod
    public void getAboutLogo(Promise promise) {
        String b64 = getImgB64FromResource(R.drawable.mdc_logo_about, "mdc_logo_about");
        promise.resolve(b64);
    }

    @ReactMethod
    public void getLoginLogo(Promise promise) {
        // Resolves with the same drawable that getAboutLogo uses.
        String b64 = getImgB64FromResource(R.drawable.mdc_logo_about, "mdc_logo_about");
        promise.resolve(b64);
    }

    @ReactMethod
    public void getSplashLogo(Promise promise) {
        String b64 = getImgB64FromResource(R.drawable.mdc_splash, "mdc_splash");
        promise.resolve(b64);
    }

    @ReactMethod
    public void getSidebarLogo(Promise promise) {
        String b64 = getImgB64FromResource(R.drawable.mdc_logo_sidebar, "mdc_logo_sidebar");
        promise.resolve(b64);
        // This logs after resolving, so the full Base64 text lands in the debug log.
        Logger.d(TAG, "getSidebarLogo()  result:{}", b64);
    }

    @ReactMethod
    public void saveResource(String label, String fileUrl, Promise promise) {
        try {
            // Only the second argument differs from saveBase64Resource (false here, true there);
            // the empty string and label are passed through unchanged.
            ResourceDescriptor rd = AppResources.getInstance().storeLocalResource(fileUrl, false, "", label);
            promise.resolve(getReturnMap(rd));
        } catch (Exception error) {
            promise.reject(error);
        }
    }

    @ReactMethod
    public void saveBase64Resource(String label, String fileUrl, Promise promise) {
        try {
            ResourceDescriptor rd = AppResources.getInstance().storeLocalResource(fileUrl, true, "", label);
            promise.resolve(getReturnMap(rd));
        } catch (Exception error) {
            promise.reject(error);
        }
    }

    @ReactMethod
    public void getResourceContent(String uri, Promise promise) {
        try {
            // Every method that takes a local uri runs it through idToUri and then
            // FileNameUtils.removeProtocol before asking AppResources. This keeps
            // getResourceContent, getResource, getResourceBase64, deleteLocalResource, shareFile
            // and uploadLocalResource consistent.
            String item = FileNameUtils.removeProtocol(idToUri(uri));
            // false here and true in getResourceBase64 are the only difference between the two
            // readers. The result map only has content and base64 keys when those values are
            // non-empty.
            ResourceDescriptorContent rdc = AppResources.getInstance().getLocalResource(item, false);
            if (rdc != null) {
                promise.resolve(getReturnMap(rdc));
            } else {
                // A null descriptor means the lookup found nothing and becomes a FILE_NOT_FOUND
                // rejection. A thrown exception instead rejects with the error itself.
                promise.reject("FILE_NOT_FOUND", "File not found ");
            }
        } catch (Exception error) {
            promise.reject(error);
        }
    }

    @ReactMethod
    public void getResource(String uri, Promise promise) {
        try {
            String item = FileNameUtils.removeProtocol(idToUri(uri));
            // Returns only descriptor fields (type, length, label, localId, localUri) with no
            // content, via the ResourceDescriptor overload.
            ResourceDescriptor rd = AppResources.getInstance().getResource(item);
            if (rd != null) {
                promise.resolve(getReturnMap(rd));
            } else {
                promise.reject("FILE_NOT_FOUND", "File not found ");
            }
        } catch (Exception error) {
            promise.reject(error);
        }
    }

    @ReactMethod
    public void getResourceBase64(String uri, Promise promise) {
        try {
            String item = FileNameUtils.removeProtocol(idToUri(uri));
            ResourceDescriptorContent rdc = AppResources.getInstance().getLocalResource(item, true);
            if (rdc != null) {
                promise.resolve(getReturnMap(rdc));
            } else {
                promise.reject("FILE_NOT_FOUND", "File not found ");
            }
        } catch (Exception error) {
            promise.reject(error);
        }
    }

    /**
     * There is no promise, so JavaScript cannot learn whether the deletion succeeded; errors are
     * only logged.
     */
    @ReactMethod
    public void deleteLocalResource(String uri) {
        try {
            String item = FileNameUtils.removeProtocol(idToUri(uri));
            AppResources.getInstance().deleteLocalResource(item);
        } catch (Exception err) {
            Logger.e(TAG, "deleteLocalResource({})", uri, err);
        }
    }

    @ReactMethod
    public void saveFileResource(String uri, Promise promise) {
        try {
            FrmMdcApp frmMdcApp = getFrmMdcApp();
            // This is the same copy call the pickers make for each chosen item, given the caller's
            // uri string directly.
            ResourceDescriptor rdc = AppResources.getInstance().moveCacheFileToLocalFromUri(frmMdcApp.getApplicationContext(), uri, "");
            if (rdc != null) {
                promise.resolve(getReturnMap(rdc));
            } else {
                promise.reject("FILE_NOT_FOUND", "File not found ");
            }
        } catch (Exception err) {
            Logger.e(TAG, "SAVE_FILE_RESOURCE_ERROR", err);
            promise.reject(err);
        }
    }

    @ReactMethod
    public void shareFile(String uri) {
        try {
            FrmMdcApp frmMdcApp = getFrmMdcApp();
            AppResources res = AppResources.getInstance();
            File file = res.getLocalFile(FileNameUtils.removeProtocol(idToUri(uri)));
            // The content type passed to the share helper comes from the local file's descriptor.
            // Any exception in lookup or sharing is logged and not reported back.
            ShareContentHelper.shareFileFromLocal(frmMdcApp, file, res.getLocalFileDescriptor(file).getContentType());
        } catch (Exception err) {
            Logger.e(TAG, "SHARE_FILE_ERROR", err);
        }
    }

    @ReactMethod
    public void getDocument(boolean isMultiple, Promise promise) {
        Logger.d(TAG, "getDocumentEx({})", isMultiple);
        // Passing null types and 0 for both bounds means no image is ever resized, and
        // FilePickerHelper receives null instead of an array.
        _pickDocument(isMultiple, null, 0, 0, promise);
    }


    @ReactMethod
    public void getDocumentEx(ReadableMap params, Promise promise) {
        Logger.d(TAG, "getDocumentEx({})", params);
        try {
            // multiple is treated as false when the key is absent.
            boolean isMultiple = params.hasKey("multiple") && params.getBoolean("multiple");
            ReadableArray types = params.getArray("types");

            ReadableMap photoProps = params.getMap("photoProps");
            ReadableMap resizeProps;
            ReadableMap maxSize;

            int resize_width = 0;
            int resize_height = 0;

            // Resizing is only requested when the full photoProps.resize.maxSize path exists. For
            // example, maxSize {width: 800, height: 0} yields 800 and 0, and that still triggers
            // resizing later because only one bound must be positive.
            if ((photoProps != null) &&
                    ((resizeProps = photoProps.getMap("resize")) != null) &&
                    ((maxSize = resizeProps.getMap("maxSize")) != null)) {
                resize_width = maxSize.getInt("width");
                resize_height = maxSize.getInt("height");
            }

            // Without a types array, FilePickerHelper gets an empty array here, whereas
            // getDocument passes null.
            String[] contentTypes = new String[0];
            if (types != null) {
                ArrayList<Object> atypes = types.toArrayList();
                // toArray into String[] throws ArrayStoreException if any entry is not a string.
                // The catch below then rejects the promise.
                contentTypes = atypes.toArray(new String[0]);
            }

            _pickDocument(isMultiple, contentTypes, resize_width, resize_height, promise);
        } catch (Exception e) {
            Logger.e(TAG, e, "GET_DOCUMENT_ERROR");
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getGallery(boolean isMultiple, Promise promise) {
        // Plain gallery picks are images only, with no resizing.
        _pickMedia(isMultiple, false, true, 0, 0, promise);
    }

    @ReactMethod
    public void getGalleryEx(ReadableMap params, Promise promise) {
        Logger.d(TAG, "getGalleryEx({})", params);
        try {
            boolean isMultiple = params.hasKey("multiple") && params.getBoolean("multiple");

            ReadableArray types = params.getArray("types");
            // Both flags are checked independently. For example, types ["PHOTO", "VIDEO"] sets
            // both, which later selects the mixed image/video picker and turns off resizing, since
            // resizing needs photos without video. With neither flag set, the intent gets no type.
            boolean isVideo = NativeMapUtils.arrayContains(types, "VIDEO", true);
            boolean isPhoto = NativeMapUtils.arrayContains(types, "PHOTO", true);

            ReadableMap photoProps = params.getMap("photoProps");
            ReadableMap resizeProps;
            ReadableMap maxSize;

            int resize_width = 0;
            int resize_height = 0;

            if ((photoProps != null) &&
                    ((resizeProps = photoProps.getMap("resize")) != null) &&
                    ((maxSize = resizeProps.getMap("maxSize")) != null)) {
                resize_width = maxSize.getInt("width");
                resize_height = maxSize.getInt("height");
            }

            _pickMedia(isMultiple, isVideo, isPhoto, resize_width, resize_height, promise);
        } catch (Exception e) {
            Logger.e(TAG, e, "GET_GALLERY_ERROR");
            promise.reject(e);
        }
    }

    @ReactMethod
    public void uploadBlobContent(String data, ReadableMap parameters, Promise promise) {
        try {
            // Missing keys fall back to an empty string and false. An empty or blank bucket or
            // fileName is then left out of the upload URL entirely.
            String bucket = NativeMapUtils.getString(parameters, "bucket", "");
            String fileName = NativeMapUtils.getString(parameters, "fileName", "");
            boolean isPublic = NativeMapUtils.getBoolean(parameters, "isPublic", false);
            // A null File routes _uploadMdcxBlob to the content upload. isBase64 false here is the
            // only difference from uploadBlobBase64Content.
            _uploadMdcxBlob(bucket, fileName, isPublic, null, data, false, promise);
        } catch (Exception e) {
            promise.reject(e);
        }
    }


    @ReactMethod
    public void uploadBlobBase64Content(String data, ReadableMap parameters, Promise promise) {
        try {
            String bucket = NativeMapUtils.getString(parameters, "bucket", "");
            String fileName = NativeMapUtils.getString(parameters, "fileName", "");
            boolean isPublic = NativeMapUtils.getBoolean(parameters, "isPublic", false);
            _uploadMdcxBlob(bucket, fileName, isPublic, null, data, true, promise);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void uploadLocalResource(String uri, ReadableMap parameters, Promise promise) {
        try {
            String item = FileNameUtils.removeProtocol(idToUri(uri));
            // The File is passed with an empty data string. _uploadMdcxBlob chooses the file
            // upload whenever this File is non-null.
            File localFile = AppResources.getInstance().getLocalFile(item);
            String bucket = NativeMapUtils.getString(parameters, "bucket", "");
            String fileName = NativeMapUtils.getString(parameters, "fileName", "");
            boolean isPublic = NativeMapUtils.getBoolean(parameters, "isPublic", false);
            _uploadMdcxBlob(bucket, fileName, isPublic, localFile, "", false, promise);
        } catch (Exception e) {
            promise.reject(e);
        }
    }


    /***************************
     * Internal API
     ****************************/

    private void _pickMedia(boolean isMultiple, boolean isVideo, boolean isPhoto, int resize_width, int resize_height, Promise promise) {
        Logger.d(TAG, "_pickMedia(multiple:{}, isVideo:{}, isPhoto:{}, resizeWidth:{}, resizeHeight:{})", isMultiple, isVideo, isPhoto, resize_width, resize_height);
        try {
            // The picker result arrives later in the callback, which settles the promise. This try
            // only covers building and launching the intent.
            FrmMdcApp frmMdcApp = getFrmMdcApp();
            AppResources appResources = AppResources.getInstance();

            // The promise resolves with the files copied: an empty list on cancel, or if every
            // copy fails.
            MdcActivityResultLauncher.Callback galleryCallBack = (resultCode, resultData) -> {
                ArrayList<ResourceDescriptor> results = new ArrayList<>();
                // Any result code other than RESULT_OK, such as a cancel, skips straight to
                // resolving with the empty list.
                if (resultCode == Activity.RESULT_OK) {
                    // A single pick arrives in getData and multiple picks in ClipData. getData
                    // wins when present, so ClipData is read only when getData is null.
                    if (resultData.getData() != null) {
                        Uri uri = resultData.getData();
                        try {
                            // Each item is copied into local storage on its own. A failing copy
                            // drops only that item, and the loop continues with the rest.
                            ResourceDescriptor rd = appResources.moveCacheFileToLocalFromUri(frmMdcApp.getApplicationContext(), uri.toString(), "");
                            results.add(rd);
                        } catch (Exception e) {
                            Logger.e(TAG, e, "_pickMedia.galleryCallBack.getData");
                        }

                    } else if (resultData.getClipData() != null) {
                        ClipData clipData = resultData.getClipData();
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            Uri fileUri = clipData.getItemAt(i).getUri();
                            try {
                                ResourceDescriptor rd = appResources.moveCacheFileToLocalFromUri(frmMdcApp.getApplicationContext(), fileUri.toString(), "");
                                results.add(rd);
                            } catch (Exception e) {
                                Logger.e(TAG, e, "_pickMedia.galleryCallBack.getClipData");
                            }
                        }
                    }
                    if (!results.isEmpty()) {
                        // Images are shrunk only when photos were requested without video and at
                        // least one bound is positive. For example, isPhoto true, isVideo false,
                        // width 1024, height 0 resizes every copied file.
                        if ((!isVideo && isPhoto) && ((resize_width > 0) || (resize_height > 0)))
                            for (ResourceDescriptor rd : results) {
                                try {
                                    Logger.d(TAG, "_pickMedia - Resizing image '{}'", rd.getLocalUri());
                                    // Each copy is decoded, scaled and written back over the same
                                    // path as JPEG at quality 100. Any exception for one file is
                                    // logged, and that descriptor stays in the results.
                                    Bitmap bitmap = BitmapFactory.decodeFile(rd.getLocalUri());
                                    Bitmap resized = BitmapUtils.createScaledBitmap(
                                            bitmap,
                                            resize_width,
                                            resize_height,
                                            2);
                                    try (FileOutputStream out = new FileOutputStream(rd.getLocalUri())) {
                                        resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    }
                                } catch (Exception e) {
                                    Logger.e(TAG, e, "_pickMedia - Unable to resize image '{}'", rd.getLocalUri());
                                }
                            }
                    }
                }
                // The list overload of getReturnMap builds plain maps, and stringifyAndReturn
                // settles the promise with them on success, cancel or all-failed alike.
                stringifyAndReturn(getReturnMap(results), promise);
            };

            Intent intent;
            // A single photo or video pick uses ACTION_PICK. Multiple picks, or neither type, use
            // ACTION_GET_CONTENT with CATEGORY_OPENABLE so only openable content is offered.
            if (!isMultiple && (isPhoto || isVideo)) {
                intent = new Intent(Intent.ACTION_PICK);
            } else {
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
            }

            if (isMultiple) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            // For mixed media, the generic type is narrowed by EXTRA_MIME_TYPES to images and
            // videos. If neither flag is set, no type is set at all.
            if (isPhoto && isVideo) {
                intent.setType("*/*");
                String[] mimetypes = {"image/*", "video/*"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);
            } else if (isPhoto) {
                intent.setType("image/*");
            } else if (isVideo) {
                intent.setType("video/*");
            }

            if (isMultiple) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            // showForm launches the intent and later calls galleryCallBack with the result code
            // and data.
            frmMdcApp.showForm(intent, galleryCallBack);

        } catch (Exception e) {
            Logger.e(TAG, e, "GET_GALLERY_ERROR");
            promise.reject(e);
        }
    }

    private void _pickDocument(boolean isMultiple, String[] types, int resize_width, int resize_height, Promise promise) {
        Logger.d(TAG, "_pickDocument([{},{})", isMultiple, types);
        // These two calls sit outside the try, so a throw here is not turned into a rejection by
        // this method.
        FrmMdcApp frmMdcApp = getFrmMdcApp();
        AppResources appResources = AppResources.getInstance();
        try {
            MdcActivityResultLauncher.Callback documentsCallBack = (resultCode, resultData) -> {
                ArrayList<ResourceDescriptor> results = new ArrayList<>();
                if (resultCode == Activity.RESULT_OK) {
                    // Same single-versus-ClipData handling as _pickMedia, with each failed copy
                    // logged and skipped.
                    if (resultData.getData() != null) {
                        Uri uri = resultData.getData();
                        try {
                            ResourceDescriptor rd = appResources.moveCacheFileToLocalFromUri(frmMdcApp.getApplicationContext(), uri.toString(), "");
                            results.add(rd);
                        } catch (Exception err) {
                            Logger.e(TAG, "_pickDocument.documentsCallBack.getData", err);
                        }
                    } else {
                        if (resultData.getClipData() != null) {
                            ClipData clipData = resultData.getClipData();
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                Uri fileUri = clipData.getItemAt(i).getUri();
                                try {
                                    ResourceDescriptor rd = appResources.moveCacheFileToLocalFromUri(frmMdcApp.getApplicationContext(), fileUri.toString(), "");
                                    results.add(rd);
                                } catch (Exception err) {
                                    Logger.e(TAG, "_pickDocument.documentsCallBack.getClipData", err);
                                }
                            }
                        }
                    }
                    if (!results.isEmpty()) {
                        // Unlike _pickMedia, the choice is made per file by extension: only local
                        // paths ending in png, jpg or jpeg, compared in lower case, are resized.
                        // For example, with width 800 and height 600, picking photo.PNG and
                        // report.pdf rewrites only photo.PNG.
                        if ((resize_width > 0) || (resize_height > 0)) {
                            for (ResourceDescriptor rd : results) {
                                try {
                                    if (FileNameUtils.isExtension(rd.getLocalUri().toLowerCase(Locale.ROOT), new String[]{
                                            "png",
                                            "jpg",
                                            "jpeg"
                                    })) {
                                        Logger.d(TAG, "_pickDocument - Resizing image '{}'", rd.getLocalUri());
                                        Bitmap bitmap = BitmapFactory.decodeFile(rd.getLocalUri());
                                        Bitmap resized = BitmapUtils.createScaledBitmap(
                                                bitmap,
                                                resize_width,
                                                resize_height,
                                                2);
                                        try (FileOutputStream out = new FileOutputStream(rd.getLocalUri())) {
                                            resized.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.e(TAG, e, "_pickDocument - Unable to resize image '{}'", rd.getLocalUri());
                                }
                            }
                        }
                    }
                }
                stringifyAndReturn(getReturnMap(results), promise);
            };
            // The picker always asks for any type and relies on the EXTRA_MIME_TYPES list from
            // FilePickerHelper to narrow what is offered.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // For getDocument the types array is null and goes straight to FilePickerHelper for
            // conversion.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, FilePickerHelper.getConvertedContentTypesToMime(types));
            if (isMultiple) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            frmMdcApp.showForm(intent, documentsCallBack);

        } catch (Exception e) {
            Logger.e(TAG, "GET_DOCUMENT_ERROR", e);
            promise.reject(e);
        }
    }


    private void _getRawBlob(String blobId, boolean isPublic, Promise promise) {
        // The base URL comes from the backendurl config value. blobId is both the key handed to
        // load and the key in progress events.
        String url = AppConfig.getInstance().getStringValue("backendurl") + "/data/v0/blob/raw/" + blobId;
        AppResources res = AppResources.getInstance();
        try {
            // The load/publicResource chain ends in getRemoteResource, and its listener settles
            // the promise. Only exceptions thrown while setting up the chain reach the catch.
            res.load(url, blobId)
                    .publicResource(isPublic)
                    .getRemoteResource(new DownloadResourceListener() {
                        @Override
                        public void onProgress(long count, long total) {
                            // Each progress callback emits DOWNLOAD_PROGRESS with this blobId, so
                            // JavaScript can match events to a request.
                            sendEvent(ResourceModuleMdcReact.EVENT_NAME_DOWNLOAD_PROGRESS, getReturnMap(blobId, count, total));
                        }

                        @Override
                        public void onFinish(boolean status, ResourceDescriptor rd) {
                            if (status) {
                                promise.resolve(getReturnMap(rd));
                            } else {
                                // A false status rejects without a cause, while setup exceptions
                                // below carry the thrown error.
                                promise.reject("DOWNLOAD_ERROR", "Download error");
                            }
                        }
                    });
        } catch (Exception error) {
            promise.reject("DOWNLOAD_ERROR", "Download error", error);
        }
    }

    private void _getRawMdcxBlob(final String bucket, final String blobId, final boolean isPublic, final Promise promise) {
        AppLogin appLogin = AppLogin.getInstance();
        // Unlike _getRawBlob, the server URL comes from the login connection params rather than
        // AppConfig.
        String url = appLogin.getConnectionParams().getServerUrl() + "/mdcx-blob/download/raw/" + blobId;

        // Building through HttpUrl lets addQueryParameter percent-encode the bucket value.
        HttpUrl httpUrl = HttpUrl.parse(url);
        HttpUrl.Builder builder = httpUrl.newBuilder();

        // Append to URL the mdcx parameters
        if (!StringUtils.trim(bucket).isEmpty()) {
            builder.addQueryParameter("bucket", bucket);
        }

        AppResources res = AppResources.getInstance();
        try {
            res.load(builder.build().toString(), blobId)
                    .publicResource(isPublic)
                    .getRemoteResource(new DownloadResourceListener() {
                        @Override
                        public void onProgress(long count, long total) {
                            sendEvent(ResourceModuleMdcReact.EVENT_NAME_DOWNLOAD_PROGRESS, getReturnMap(blobId, count, total));
                        }

                        @Override
                        public void onFinish(boolean status, ResourceDescriptor rd) {
                            if (status) {
                                // The descriptor is logged before resolving, which _getRawBlob
                                // does not do.
                                Logger.d(TAG, rd);
                                promise.resolve(getReturnMap(rd));
                            } else {
                                promise.reject("DOWNLOAD_ERROR", "Download error");
                            }
                        }
                    });
        } catch (Exception error) {
            Logger.e(TAG, error, "_getRawMdcxBlob");
            promise.reject("DOWNLOAD_ERROR", "Download error", error);
        }
    }

    private void _uploadMdcxBlob(final String bucket, final String fileName, final boolean isPublic, File file, final String data, final boolean isBase64, final Promise promise) {
        AppLogin appLogin = AppLogin.getInstance();
        String url = appLogin.getConnectionParams().getServerUrl() + "/mdcx-blob/upload";
        Logger.d(TAG, "_uploadMdcxBlob {}", url);
        HttpUrl httpUrl = HttpUrl.parse(url);
        HttpUrl.Builder builder = httpUrl.newBuilder();

        // Append to URL the mdcx parameters
        if (!StringUtils.trim(bucket).isEmpty()) {
            builder.addQueryParameter("bucket", bucket);
        }
        if (!StringUtils.trim(fileName).isEmpty()) {
            builder.addQueryParameter("filename", fileName);
        }
        Logger.d(TAG, "_uploadMdcxBlob url: {}", builder.build().toString());
        // A blob id exists only after upload, so a random UUID is the key for this upload's
        // UPLOAD_PROGRESS events.
        String uploadId = UUID.randomUUID().toString();
        // A non-null file always wins, and data and isBase64 are then not used.
        if (file != null) {
            _uploadMdcxBlobFile(builder.build().toString(), uploadId, isPublic, file, promise);
        } else {
            _uploadMdcxBlobContent(builder.build().toString(), uploadId, isPublic, data, isBase64, promise);
        }
    }

    private void _uploadMdcxBlobContent(final String url, final String uploadId, final boolean isPublic, final String data, final boolean isBase64, final Promise promise) {
        AppResources res = AppResources.getInstance();
        try {
            // Uploads pass an empty key to load. isBase64 is forwarded so storeRemoteResource
            // knows how data is encoded.
            res.load(url, "")
                    .publicResource(isPublic)
                    .storeRemoteResource(data, isBase64, new UploadResourceListener() {
                        @Override
                        public void onProgress(long count, long total) {
                            sendEvent(ResourceModuleMdcReact.EVENT_NAME_UPLOAD_PROGRESS, getReturnMap(uploadId, count, total));
                        }

                        @Override
                        public void onFinish(boolean status, UploadBlobFileDescriptor ubfd) {
                            if (status) {
                                // Success resolves with the uploaded blob's id, bucket, file name
                                // and size via the UploadBlobFileDescriptor overload.
                                promise.resolve(getReturnMap(ubfd));
                            } else {
                                promise.reject("UPLOAD_ERROR", "Upload error");
                            }
                        }
                    });
        } catch (Exception error) {
            promise.reject("UPLOAD_ERROR", "Upload error", error);
        }
    }

    private void _uploadMdcxBlobFile(final String url, final String uploadId, final boolean isPublic, File file, final Promise promise) {
        AppResources res = AppResources.getInstance();
        try {
            res.load(url, "")
                    .publicResource(isPublic)
                    .storeRemoteResource(file, new UploadResourceListener() {
                        @Override
                        public void onProgress(long count, long total) {
                            // Same upload listener as _uploadMdcxBlobContent; only the source
                            // differs, a File instead of a string.
                            sendEvent(ResourceModuleMdcReact.EVENT_NAME_UPLOAD_PROGRESS, getReturnMap(uploadId, count, total));
                        }

                        @Override
                        public void onFinish(boolean status, UploadBlobFileDescriptor ubfd) {
                            if (status) {
                                promise.resolve(getReturnMap(ubfd));
                            } else {
                                promise.reject("UPLOAD_ERROR", "Upload error");
                            }
                        }
                    });
        } catch (Exception error) {
            promise.reject("UPLOAD_ERROR", "Upload error", error);
        }
    }

    private void _getRawFile(String url, boolean isPublic, Promise promise) {
        AppLogin appLogin = AppLogin.getInstance();
        ConnectionParams cp = appLogin.getConnectionParams();
        // Relative paths are resolved against the server URL
        String fullUrl = !url.startsWith("http") && !url.startsWith("https") ? cp.getServerUrl() + "/" + url : url;
        // The key is the MD5 of the url as passed, not of fullUrl. So "docs/a.pdf" and the same
        // file given as an absolute URL get different keys, and progress events carry the original
        // url.
        String blobId = MD5.toMD5(url);
        try {
            AppResources res = AppResources.getInstance();
            res.load(fullUrl, blobId)
                    .publicResource(isPublic)
                    .getRemoteResource(new DownloadResourceListener() {
                        @Override
                        public void onProgress(long count, long total) {
                            sendEvent(ResourceModuleMdcReact.EVENT_NAME_DOWNLOAD_PROGRESS, getReturnMap(url, count, total));
                        }

                        @Override
                        public void onFinish(boolean status, ResourceDescriptor rd) {
                            if (status) {
                                promise.resolve(getReturnMap(rd));
                            } else {
                                promise.reject("DOWNLOAD_ERROR", "Download error");
                            }
                        }
                    });
        } catch (IOException error) {
            // Only IOException is turned into a rejection here; the listener handles the later
            // outcome.
            promise.reject("DOWNLOAD_ERROR", "Download error", error);
        }

    }

    private String getImgB64FromResource(int resourceId, String resourceName) {
        String result = null;
        FrmMdcApp frmMdcApp = getFrmMdcApp();
        try {
            // decodeResource returns null for a resource that is not a bitmap, leaving the result
            // null.
            Bitmap bitmap = BitmapFactory.decodeResource(frmMdcApp.getResources(), resourceId);
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect. NO_WRAP gives a single
                // line with no line breaks.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] b = baos.toByteArray();
                result = Base64.encodeToString(b, Base64.NO_WRAP);
            }
        } catch (Exception error) {
            // A decode failure is logged at debug level only and the method returns null.
            Logger.d(TAG, "getImgB64FromResource() Unable do decode resource {} as bitmap", resourceName);
        }
        return result;
    }

    /***************************
     * Returns
     ****************************/

    private ArrayList<Map> getReturnMap(ArrayList<ResourceDescriptor> rds) {
        // Unlike the other overloads, this builds plain HashMaps for stringifyAndReturn. A null
        // list yields an empty list, with the same keys per item as the single-descriptor map.
        ArrayList<Map> list = new ArrayList<>();
        if (rds != null) {
            for (ResourceDescriptor rd : rds) {
                Map map = new HashMap();
                map.put("contentType", rd.getContentType());
                map.put("contentLength", rd.getContentLength());
                map.put("label", rd.getLabel());
                map.put("localId", uriToId(rd.getLocalUri()));
                map.put("localUri", "file://" + rd.getLocalUri());
                list.add(map);
            }
        }
        return list;
    }

    private WritableNativeMap getReturnMap(ResourceDescriptor rd) {
        WritableNativeMap map = new WritableNativeMap();
        // A null descriptor gives an empty map rather than an error.
        if (rd != null) {
            map.putString("contentType", rd.getContentType());
            // The bridge map has no long type, so the length travels as a double; it is exact up
            // to 2^53 bytes.
            map.putDouble("contentLength", rd.getContentLength());
            map.putString("label", rd.getLabel());
            map.putString("localId", uriToId(rd.getLocalUri()));
            map.putString("localUri", "file://" + rd.getLocalUri());
        }
        return map;
    }

    private WritableNativeMap getReturnMap(UploadBlobFileDescriptor ubfd) {
        WritableNativeMap map = new WritableNativeMap();
        if (ubfd != null) {
            map.putString("contentType", ubfd.getContentType());
            map.putDouble("contentLength", ubfd.getContentLength());
            map.putString("blobId", ubfd.getBlobId());
            // Bucket and file name are trimmed before return, while content type and blob id pass
            // through as they are.
            map.putString("bucket", StringUtils.trim(ubfd.getBucket()));
            map.putString("fileName", StringUtils.trim(ubfd.getFileName()));
        }
        return map;
    }

    /**
     * Builds progress events. For example, key "abc", count 512, total 2048 gives {key: "abc",
     * count: 512.0, of: 2048.0}.
     */
    private WritableNativeMap getReturnMap(String key, long count, long total) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("key", key);
        map.putDouble("count", count);
        map.putDouble("of", total);
        return map;
    }

    private WritableNativeMap getReturnMap(ResourceDescriptorContent rd) {
        WritableNativeMap map = new WritableNativeMap();
        if (rd != null) {
            map.putString("contentType", rd.getContentType());
            map.putDouble("contentLength", rd.getContentLength());
            map.putString("label", rd.getLabel());
            // content and base64 are each omitted when null or empty, so JavaScript should test
            // for absence rather than an empty string.
            if ((rd.getContent() != null) && (!rd.getContent().isEmpty()))
                map.putString("content", rd.getContent());
            if ((rd.getBase64() != null) && (!rd.getBase64().isEmpty()))
                map.putString("base64", rd.getBase64());
        }
        return map;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
