/*
 * Moves resource files between the app's private storage and the server, and keeps a small JSON
 * .descriptor file next to each stored file. A download streams a GET response into the resources
 * folder, writes the descriptor, checks the size and retries on failure. The descriptor's presence
 * later marks that file as cached. An upload either posts the whole file in one async request or,
 * above one chunk, sends 1 MiB chunks in order from a background thread and posts the results
 * through a handler. Methods that act on a stored file given by absolute path first check that the
 * path starts with the resources or upload folder, and each instance carries its own chained
 * settings and retry state.
 */
package com.belsaro.mdc.android.app;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.belsaro.android.lib.log.Logger;
import com.belsaro.android.lib.util.ClosableUtils;
import com.belsaro.android.lib.util.FileNameUtils;
import com.belsaro.android.lib.util.FolderUtils;
import com.belsaro.android.lib.util.JSonUtils;
import com.belsaro.android.lib.util.StringUtils;
import com.belsaro.mdc.android.gui.helper.FilePickerHelper;
import com.belsaro.mdc.android.network.client.MdcHttpClient;
import com.belsaro.mdc.android.network.client.MdcHttpRequest;
import com.belsaro.mdc.android.network.client.MdcHttpRequestCallback;
import com.belsaro.mdc.android.network.client.MdcHttpResponse;
import com.belsaro.mdc.android.support.os.OSHandler;
import com.belsaro.mdc.android.util.ThreadUtil;
import com.belsaro.mdc.android.util.crypto.MD5;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;

/**
 * Download resources from the MDC web server, for instance the App's bundle file
 */

public class AppResources {

    // Constants
    public static final String TAG = "APP_RESOURCES";
    /**
     * Suffix added to a file's absolute path to name its descriptor, so resources/abc gets
     * resources/abc.descriptor. getRemoteResource treats the presence of that file as a finished
     * download.
     */
    private static final String DESCRIPTOR_FILE_EXT = ".descriptor";

    /**
     * Both folder paths are built once, when the class is initialized, from the files directory of
     * App.getInstance(), so that object must be available before AppResources is first used. The
     * folders themselves are created only on demand by getDownloadResourceAbsolutePath,
     * _getLocalResourceFolderPath and _getLocalUploadFolderPath.
     */
    private static final String PRIVATE_UPLOAD_FOLDER_NAME = App.getInstance().getFilesDir().getAbsolutePath() + "/upload" ;
    private static final String PRIVATE_RESOURCES_FOLDER_NAME = App.getInstance().getFilesDir().getAbsolutePath() + "/resources" ;

    /**
     * Minimum gap between download progress callbacks, so several buffers read within 100 ms
     * produce at most one report.
     */
    private static final int PROGRESS_EVERY_MILLIS = 100;
    private static final int DOWNLOAD_BUFFER_SIZE = 4096;
    /**
     * 1 MiB (1,048,576 bytes). A file up to this size goes in one request; a larger one is split
     * into chunks of this size with a shorter last chunk, and this value is also sent as the
     * chunkSize query parameter of every chunk.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    /**
     * Pause between download attempts, and the default limit that mRetry is compared against.
     */
    private final static int RETRY_DELAY_MILLIS = 1000;
    private final static int DEFAULT_RETRY_COUNT = 2;

    // Resources
    // "" (no file) stands for the whole resources folder, as clear() on a bare instance needs
    private String                  mResourceFileName = "";
    /**
     * Used unchanged as the URL for downloads and single-request uploads, and as the base to which
     * chunk uploads add a chunk path segment; only load() sets it.
     */
    private String                  mRemoteResourcePath                 = null;
    private boolean                 mForceDownload                      = false;
    private int                     mRetryCount                         = DEFAULT_RETRY_COUNT;
    /**
     * Attempt counter read and advanced by the retry callback of getRemoteResource. It is reset to
     * 1 at the start of each download, so reusing the instance for another download gives a full
     * retry budget again.
     */
    private int                     mRetry                              = 0;
    /**
     * When true, every request is built with the header choice NONE instead of the bearer header
     * set.
     */
    private boolean                 mPublicResource                     = false;
    /**
     * Reassigned on every getDownloadResourceAbsolutePath call, which always sets it back to the
     * resources folder.
     */
    private String                  mLocalRootFolderPath                = getResourcesFolderPath();
    private final MdcHttpClient     mMdcHttpClient;
    private final String            mBaseUrl;

    /**
     * The server base URL is read from the login connection parameters only here and is passed
     * with every request this instance builds, so a changed server needs a new instance.
     */
    private AppResources() {
        mMdcHttpClient = MdcHttpClient.getInstance();
        mBaseUrl = AppLogin.getInstance().getConnectionParams().getServerUrl();
    }

    //---------------------------------------------------------------------------------------------
    // Create new instance
    //---------------------------------------------------------------------------------------------
    public static AppResources getInstance() {
        // Returns a new object on every call rather than a shared one, so the settings and retry
        // counter of one download never leak into another.
        return new AppResources();
    }


    public static String getResourcesFolderPath() {
        return PRIVATE_RESOURCES_FOLDER_NAME;
    }

    public static String getPrivateUploadFolderPath() {
        return PRIVATE_UPLOAD_FOLDER_NAME;
    }

    /**
     * Public download result. onFinish(true, ...) carries the stored file's type, length and path;
     * onFinish(false, ...) after the last failed attempt carries only the local path, with an
     * empty type and zero length.
     */
    public interface DownloadResourceListener {
        void onProgress(long currentBytes, long totalBytes);
        void onFinish(boolean success, ResourceDescriptor descriptor);
    }

    /**
     * Public upload result. On success the descriptor holds the server's blob id, media type,
     * length, and trimmed bucket and file name; on failure it is null. Progress is reported as (1,
     * 1) for a single request and as chunks sent out of total chunks otherwise.
     */
    public interface UploadResourceListener {
        void onProgress(long currentBytes, long totalBytes);
        void onFinish(boolean success, UploadBlobFileDescriptor descriptor);
    }


    /**
     * Internal download callback that keeps failure apart in onError, so getRemoteResource can
     * choose between a retry and a final failed onFinish.
     */
    private interface DownloadLister {
        void onProgress(long currentBytes, long totalBytes);
        void onFinish(ResourceDescriptor descriptor);
        void onError();
    }

    /**
     * Internal callback for the single-request upload. onError covers a network failure, a non-OK
     * status, a failure to read the file and a body that can't be parsed.
     */
    private interface MdcxBlobUploadLister {
        void onProgress(long currentBytes, long totalBytes);
        void onFinish(MdcxBlobDetails blobDetails);
        void onError();
    }

    //---------------------------------------------------------------------------------------------
    // Setup parameters
    //---------------------------------------------------------------------------------------------
    public AppResources load(String remoteResourcePath, String resourceFileName) {
        // The remote path is used by downloads and uploads alike. The file name, taken relative to
        // the resources folder, is used only by getRemoteResource and clear().
        mRemoteResourcePath = remoteResourcePath;
        mResourceFileName = resourceFileName;
        return this;
    }

    /**
     * When true, getRemoteResource ignores an existing descriptor and downloads again, overwriting
     * the local file.
     */
    public AppResources forceDownload(boolean forceDownload) {
        mForceDownload = forceDownload;
        return this;
    }

    /**
     * The value mRetry must reach before a failure is final. Since counting starts at 1, a value
     * of 1 means no retry and 3 means two retries.
     */
    public AppResources retry(int retryCount) {
        mRetryCount = retryCount;
        return this;
    }

    public AppResources publicResource(boolean value) {
        mPublicResource = value;
        return this;
    }

    /**
     * Serves the file from the cache or downloads it. A cache hit calls the listener at once on
     * the calling thread; a download calls it later from the HTTP client's callback. The declared
     * IOException comes from preparing the resources folder.
     */
    public void getRemoteResource(final @NonNull DownloadResourceListener listener) throws IOException {

        final String localAbsoluteFilePath = getDownloadResourceAbsolutePath();
        final File localResourceFile = new File(localAbsoluteFilePath);

        // The cache test looks at the descriptor, not the resource file. The descriptor is written
        // only after the body has been fully streamed, and it is removed again when the size check
        // fails.
        final File descriptorFile = new File(localAbsoluteFilePath + DESCRIPTOR_FILE_EXT);

        // Check if the resource is downloaded
         if (descriptorFile.exists() && !mForceDownload) {

             if (listener != null) {
                 Logger.d(TAG, "getResources() return cached local file");
                 // Type and length come from the stored descriptor. If the descriptor can't be
                 // read, they fall back to an empty type and zero length, and success is still
                 // reported.
                 LocalFileDescriptor desc = _getLocalFileDescriptor(localResourceFile);
                 listener.onFinish(true, new ResourceDescriptor(desc.getContentType(), desc.getContentLength(), localResourceFile.getAbsolutePath()));
             }

         } else {

             final DownloadLister internalListener = new DownloadLister() {

                 @Override
                 public void onProgress(long currentBytes, long totalBytes) {
                     listener.onProgress(currentBytes, totalBytes);
                 }

                 @Override
                 public void onFinish(ResourceDescriptor descriptor) {
                     listener.onFinish(true, descriptor);
                 }

                 @Override
                 public void onError() {

                     // With the default count of 2: on the first failure 1 < 2, so mRetry becomes
                     // 2 and a new download starts after the pause. On the second failure 2 < 2 is
                     // false, so the caller gets onFinish(false).
                     if (mRetry < mRetryCount) {
                         mRetry++;
                         Logger.d(TAG, "getResources() retry {}, in {} millis...", mRetry, RETRY_DELAY_MILLIS);
                         ThreadUtil.sleep(RETRY_DELAY_MILLIS);
                         // Passing this same listener lets the retried download reuse this error
                         // handling, so retries chain until the limit is reached.
                         _downloadFile(mRemoteResourcePath, localResourceFile, this);
                     } else {
                        ResourceDescriptor descriptor = new ResourceDescriptor(localResourceFile.getAbsolutePath());
                        listener.onFinish(false, descriptor);
                    }

                 }
             };

             // Counting starts at 1 for the first attempt, so mRetryCount is the total number of
             // attempts.
             mRetry = 1;
             _downloadFile(mRemoteResourcePath, localResourceFile, internalListener);
         }

    }


    /**
     * Writes the blob to a new file in the resources folder and then uploads it through the File
     * overload. With input_base64 the string is decoded with Base64.DEFAULT; otherwise its
     * characters are written in the platform default charset.
     */
    public void storeRemoteResource(final String blob, final boolean input_base64, final @NonNull UploadResourceListener listener) throws Exception {

        // Create a temporary folder to host the remote resorce file
        final String temporaryFolderPath = _getLocalResourceFolderPath();

        // generate the temporary file name
        String temporaryResourceFileName = MD5.toMD5(String.valueOf(System.nanoTime()));

        // The name is the MD5 of the current nanoTime, so it has no extension, and two calls get
        // different names as long as nanoTime differs.
        final File temporaryResourceFile = new File(temporaryFolderPath, temporaryResourceFileName);

        if (input_base64) {
            // Store the file on local filesystem
            FileUtils.writeByteArrayToFile(temporaryResourceFile, Base64.decode(blob, Base64.DEFAULT ));
        } else {
            FileUtils.write(temporaryResourceFile, blob, Charset.defaultCharset());
        }
        storeRemoteResource(temporaryResourceFile, listener);
    }

    /**
     * Chooses between one async request for a file of at most one chunk and a chunked upload on a
     * new thread for anything larger. Both paths report to the same listener.
     */
    public void storeRemoteResource(final @NonNull File localResourceFile, final @NonNull UploadResourceListener listener) throws Exception {

        // Get the file size and compute the number of chucks needed to send to mdcX
        final long fileSize = FileUtils.sizeOf(localResourceFile);
        // Ceiling division. For example, 2,621,440 bytes is 2 full chunks plus 524,288 left over,
        // giving 3; exactly 1,048,576 bytes gives 1; an empty file gives 0 and takes the
        // single-request path.
        final long numberOfChunk = (fileSize / CHUNK_SIZE) + ((fileSize % CHUNK_SIZE) > 0 ? 1 : 0);

        // TODO We have to delete local file after uploading in any way (OK or KO)

        // An empty file or a single chunk is uploaded in one request, larger files are read by blocks and sent in chunks
        if (numberOfChunk <= 1) {

            // The whole file is read into memory and posted once; the listener sees onProgress(1,
            // 1) just before onFinish.
            _uploadFile(mRemoteResourcePath, localResourceFile, new MdcxBlobUploadLister() {
                @Override
                public void onProgress(long currentBytes, long totalBytes) {
                    listener.onProgress(currentBytes, totalBytes);
                }

                @Override
                public void onFinish(MdcxBlobDetails blobDetails) {
                    // Bucket and file name are trimmed before they reach the caller; blob id,
                    // media type and length pass through as parsed.
                    final UploadBlobFileDescriptor ubfd = new UploadBlobFileDescriptor (blobDetails.getBlobId(), blobDetails.getMediaType(), blobDetails.getLength(), StringUtils.trim(blobDetails.getBucket()), StringUtils.trim(blobDetails.getFilename()));
                    listener.onFinish(true, ubfd);
                }

                @Override
                public void onError() {
                    listener.onFinish(false, null);
                }
            });

        } else if (numberOfChunk > 1){

            // chunk management
            final OSHandler handler = new OSHandler();

            // Chunks are sent with the blocking execute call, so the loop runs on its own thread.
            // Every listener call is posted through the handler, which was created on the calling
            // thread before this thread started.
            new Thread() {
                public void run() {

                    FileInputStream fis = null;
                    try {
                        // Tracks how many bytes have been read, so each chunk is sized from what
                        // remains.
                        final FileWalker fw = new FileWalker(fileSize);
                        fis = new FileInputStream(localResourceFile);
                        // One random id per upload ties all of its chunks together in the uploadId
                        // query parameter.
                        final String fileChunkId = UUID.randomUUID().toString();
                        MdcxBlobDetails blobDetails = null;

                        // Chunks go strictly in order, and each request finishes before the next
                        // chunk is read, so at most one chunk's bytes are held at a time.
                        for (long i = 0 ; i < numberOfChunk ; i++) {

                            final byte[] chunkBytes = _readChunk(fis, fw);
                            blobDetails = _uploadChunk(mRemoteResourcePath, fileChunkId, i, numberOfChunk, chunkBytes);
                            // A chunk that failed ends the upload, reported below as failed
                            if (blobDetails == null) {
                                break;
                            }
                            // Progress counts chunks, not bytes: after the second of three chunks
                            // the listener gets (2, 3).
                            final long sentChunks = i + 1;
                            handler.post(() -> listener.onProgress(sentChunks, numberOfChunk));

                        }


                        // chunk upload completed
                        if ((blobDetails != null) && (blobDetails.getLength() > 0)) {
                            // Reached only when the reply to the last chunk was parsed and reports
                            // a length above zero. A zero length or a missing reply goes to the
                            // failure branch.
                            final UploadBlobFileDescriptor ubfd = new UploadBlobFileDescriptor (blobDetails.getBlobId(), blobDetails.getMediaType(), blobDetails.getLength(), StringUtils.trim(blobDetails.getBucket()), StringUtils.trim(blobDetails.getFilename()));
                            handler.post(() -> listener.onFinish(true, ubfd));
                        } else {
                            handler.post(() -> listener.onFinish(false, null));
                        }

                    } catch (Exception ex) {
                        // Any failure while reading, including _readChunk hitting end of file
                        // early, ends up here and is reported as a failed upload.
                        Logger.e(TAG, ex, "storeRemoteResource chunks");
                        handler.post(() -> listener.onFinish(false, null));
                    } finally {
                        // The stream is closed whether the loop finished, broke on a failed chunk
                        // or threw.
                        ClosableUtils.closeSilently(fis);
                    }

                }
            }.start();

        }

    }

    /**
     * Stores a blob as a new local resource without contacting the server. The returned length is
     * the number of bytes written, which for base64 input is the decoded size (for example, 8
     * unpadded base64 characters give 6 bytes). The label is saved in the descriptor.
     */
    public ResourceDescriptor storeLocalResource(final String blob, final boolean input_base64, final String contentType, final String label) throws Exception {
        // Create a temporary folder to host the remote resorce file
        final String temporaryFolderPath = _getLocalResourceFolderPath();

        // generate the temporary file name
        final String temporaryResourceFileName = MD5.toMD5(String.valueOf(System.nanoTime()));

        final File temporaryResourceFile = new File(temporaryFolderPath, temporaryResourceFileName);

        if (input_base64) {
            // Store the file on local filesystem
            FileUtils.writeByteArrayToFile(temporaryResourceFile, Base64.decode(blob, Base64.DEFAULT));
        } else {
            // Store the file on local filesystem
            FileUtils.write(temporaryResourceFile, blob, Charset.defaultCharset());
        }

        // The content type is stored exactly as the caller gave it; nothing here derives it from
        // the data.
        final LocalFileDescriptor localFileDescriptor = _writeLocalFileDescriptor(temporaryResourceFile, contentType, temporaryResourceFile.length(), label);
        return new ResourceDescriptor(localFileDescriptor.getContentType(), localFileDescriptor.getContentLength(), temporaryResourceFile.getAbsolutePath(), localFileDescriptor.getLabel());
    }

    /**
     * Reads a stored file back as text or base64. It throws when the path is outside the resources
     * folder, and it logs and returns null when the file does not exist.
     */
    public ResourceDescriptorContent getLocalResource(final String fileAbsolutePath, final boolean output_base64) throws Exception {

        // The normalized string is both the one checked against the resources folder and the one
        // opened, so the check and the read refer to the same path.
        final String localPath = FileNameUtils.normalize(fileAbsolutePath);

        // Verify that the data can be returned only if it is hosted on a mDC private directory
        if (!localPath.startsWith(_getLocalResourceFolderPath())) {
            throw new Exception(String.format("Access path violation %s", localPath));
        }

        final File localFile = new File(localPath);

        if (localFile.exists()) {

            final String content;
            final String base64;
            // Exactly one of content and base64 is filled and the other is an empty string.
            // NO_WRAP keeps the base64 text free of line breaks.
            if (output_base64) {
                final byte[] file_byte_array = FileUtils.readFileToByteArray(localFile);
                base64 = Base64.encodeToString(file_byte_array, Base64.NO_WRAP);
                content = "";
            } else {
                content = FileUtils.readFileToString(localFile, Charset.defaultCharset());
                base64 = "";
            }
            // Type, length and label come from the descriptor. A file without one still returns
            // its data, with an empty type, zero length and empty label.
            final LocalFileDescriptor localFileDescriptor = _getLocalFileDescriptor(localFile);
            return new ResourceDescriptorContent(localFileDescriptor.getContentType(), localFileDescriptor.getContentLength(), content, base64, localFileDescriptor.getLabel());

        } else {

            Logger.d(TAG, "getLocalResource({}), file not found", localFile.getAbsolutePath());
        }

        return null;
    }


    /**
     * Same path check and null-on-missing rule as getLocalResource, but it returns only the
     * descriptor data and the path, without reading the file's bytes.
     */
    public ResourceDescriptor getResource(final String fileAbsolutePath) throws Exception {

        final String localPath = FileNameUtils.normalize(fileAbsolutePath);

        // Verify that the data can be returned only if it is hosted on a mDC private directory
        if (!localPath.startsWith(_getLocalResourceFolderPath())) {
            throw new Exception(String.format("Access path violation %s", localPath));
        }

        final File localFile = new File(localPath);

        if (localFile.exists()) {

            final LocalFileDescriptor localFileDescriptor = _getLocalFileDescriptor(localFile);
            return new ResourceDescriptor(localFileDescriptor.getContentType(), localFileDescriptor.getContentLength(), localFile.getAbsolutePath(), localFileDescriptor.getLabel());

        } else {

            Logger.d(TAG, "getResource({}), file not found", localFile.getAbsolutePath());
        }

        return null;
    }

    /**
     * Returns the File itself for an existing path inside the resources folder, or null when the
     * file doesn't exist.
     */
    public File getLocalFile(final String fileAbsolutePath) throws Exception {
        final String localPath = FileNameUtils.normalize(fileAbsolutePath);

        // Verify that the data can be returned only if it is hosted on a mDC private directory
        if (!localPath.startsWith(_getLocalResourceFolderPath())) {
            throw new Exception(String.format("Access path violation %s", localPath));
        }

        final File localFile = new File(localPath);

        if (localFile.exists()) {

            return localFile;

        } else {

            Logger.d(TAG, "getLocalFile({}), file not found", localFile.getAbsolutePath());
        }

        return null;
    }

    /**
     * Deletes a stored file and then its descriptor. The descriptor is removed even when the file
     * is already gone, so a leftover descriptor can't keep marking a missing file as downloaded.
     * If forceDelete throws because the file can't be deleted, the descriptor stays.
     */
    public void deleteLocalResource(final String fileAbsolutePath) throws Exception {

        final String localPath = FileNameUtils.normalize(fileAbsolutePath);

        // Verify that the data can be returned only if it is hosted on a mDC private directory
        if (!localPath.startsWith(_getLocalResourceFolderPath())) {
            throw new Exception(String.format("Access path violation %s", localPath));
        }

        final File localFile = new File(localPath);
        if (localFile.exists()) {

            // Delete the file
            FileUtils.forceDelete(localFile);

        } else {

            Logger.d(TAG, String.format("deleteLocalResource({}), file not found %s", localPath));
        }
        // Delete the descriptor
        _deleteFileDescriptor(localFile);

    }


    /**
     * Moves the temporary copy that FilePickerHelper makes for a content URI into the resources
     * folder under a new name that keeps the original extension, then writes its descriptor. A
     * failure to get the temporary file is thrown wrapped; any later failure is logged and gives
     * null.
     */
    public ResourceDescriptor moveCacheFileToLocalFromUri(final Context context, final String uri, final String label) throws Exception {

        final File cachedFile;

        // Get the actual file from the uri
        try {
            cachedFile = FilePickerHelper.getTempFile(context, Uri.parse(uri));
        } catch (final Exception e) {
            throw new Exception("Exception raised while retrieving actual file path", e);
        }
        // Create a temporary folder to host the remote resorce file
        final String temporaryFolderPath = _getLocalResourceFolderPath();

        // Move the file from the cache to MDC Application directory
        // generate the temporary file name
        final String temporaryResourceFileName = MD5.toMD5(String.valueOf(System.nanoTime())) + "." + FileNameUtils.getExtension(cachedFile.getName());

        // For example, a picked photo.png becomes <md5>.png, which is the extension the switch
        // below looks at.
        final File localFile = new File(temporaryFolderPath, temporaryResourceFileName);

        try {
            FileUtils.moveFile(cachedFile, localFile);
            // Get the content type from the extension
            String contentType = "";
            // Only jpg, jpeg, png and pdf get a content type; any other extension leaves it empty.
            switch (FileNameUtils.getExtension(localFile.getName())) {
                case "jpg":
                    contentType = "image/jpg";
                    break;
                case "jpeg":
                    contentType = "image/jpeg";
                    break;
                case "png":
                    contentType = "image/png";
                    break;
                case "pdf":
                    contentType = "application/pdf";
                    break;
            }

            // Without a label, the picked file's name is stored, so the descriptor keeps the
            // visible name while the stored file has the generated one.
            final String labelToUse = (label == null || label.isEmpty()) ? cachedFile.getName() : label;
            LocalFileDescriptor localFileDescriptor = _writeLocalFileDescriptor(localFile, contentType, localFile.length(), labelToUse);
            return new ResourceDescriptor(localFileDescriptor.getContentType(), localFileDescriptor.getContentLength(), localFile.getAbsolutePath(), localFileDescriptor.getLabel());
        } catch (Exception e) {
            Logger.d(TAG, "moveCacheFileToLocal", e);
        }
        return null;
    }


    /**
     * Copies a stored resource into the upload folder under bundleId_group_category_categoryValue
     * (for example b1_g1_photo_3) and writes an upload descriptor with those four values. With
     * deleteOriginal it then removes the source and its descriptor. Calling again with the same
     * four values overwrites the earlier upload file, and a missing source is only logged.
     */
    public void copyOrMoveLocalResourceToUpload(final String fileAbsolutePath, final String bundleId, final String group, final String category, final String categoryValue, final boolean deleteOriginal) throws Exception {

        final String localPath = FileNameUtils.normalize(fileAbsolutePath);

        // Verify that the data can be returned only if it is hosted on a mDC private directory
        if (!localPath.startsWith(_getLocalResourceFolderPath())) {
            throw new Exception(String.format("Access path violation %s", localPath));
        }

        final File localFile = new File(localPath);
        if (localFile.exists()) {
            // Copy the file in the upload directory and create the file descriptor
            final String localFilename = bundleId + "_" + group + "_" + category + "_" + categoryValue;
            // Canonical paths resolve .. segments and symbolic links, so a value such as a
            // bundleId containing ../ that leads out of the folder fails the prefix check. The
            // added separator keeps a sibling folder whose name only starts with upload from
            // passing.
            final File uploadFolder = new File(_getLocalUploadFolderPath());
            final File uploadFile = new File(uploadFolder, localFilename);

            // The upload file must be hosted directly on the mDC private upload directory
            if (!uploadFile.getCanonicalPath().startsWith(uploadFolder.getCanonicalPath() + File.separator)) {
                throw new Exception(String.format("Access path violation %s", uploadFile.getAbsolutePath()));
            }

                // Descriptor write errors are only logged. The copy can therefore exist without a
                // descriptor, and getUploadFileDescriptor then returns null for it.
                FileUtils.copyFile(localFile, uploadFile);
                _writeUploadFileDescriptor(uploadFile, bundleId, group, category, categoryValue);

                // Delete the ORIGINAL resource if needed
                if (deleteOriginal) {
                    // The caller's original path is passed, and deleteLocalResource runs the
                    // folder check on it again.
                    deleteLocalResource(fileAbsolutePath);
                }
            } else {

            Logger.d(TAG, "copyOrMoveLoacalResourceToUpload({}), file not found", localFile.getAbsolutePath());
        }
    }

    /**
     * Lists absolute paths of upload files in no set order. File.list() returns null when the
     * folder can't be read, and that gives an empty list. For example, b1_g1_photo_3 is listed and
     * b1_g1_photo_3.descriptor is not.
     */
    public List<String> getUploadFileList() throws IOException {
        final List<String> abs_names = new ArrayList<>();
        final String uploadFolderPath = _getLocalUploadFolderPath();
        final String[] names = new File(uploadFolderPath).list();
        if (names != null) {
            for (final String name : names) {
                // Ignore the MDC file descriptor (.descriptor)
                if (FileNameUtils.getExtension(name).isEmpty()) {
                    abs_names.add(uploadFolderPath + "/" + name);
                }
            }
        }
        return abs_names;
    }

    /**
     * Counterpart of deleteLocalResource for the upload folder: paths outside it throw, and the
     * descriptor is removed even if the file is already gone.
     */
    public void deleteUploadFile(final String fileAbsolutePath) throws Exception {

        final String localPath = FileNameUtils.normalize(fileAbsolutePath);

        // Verify that the data can be returned only if it is hosted on a mDC private directory
        if (!localPath.startsWith(_getLocalUploadFolderPath())) {
            throw new Exception(String.format("Access path violation %s", localPath));
        }

        final File localFile = new File(localPath);
        if (localFile.exists()) {

            // Delete the file
            FileUtils.forceDelete(localFile);

        } else {

            Logger.d(TAG, String.format("deleteUploadFile({}), file not found %s", localPath));
        }
        // Delete the descriptor
        _deleteFileDescriptor(localFile);

    }


    /**
     * Returns the four values written by copyOrMoveLocalResourceToUpload. It returns null when the
     * upload file doesn't exist, and also when its descriptor is missing or unreadable.
     */
    public UploadFileDescriptor getUploadFileDescriptor(final String fileAbsolutePath) throws Exception {

        final String localPath = FileNameUtils.normalize(fileAbsolutePath);

        // Verify that the data can be returned only if it is hosted on a mDC private directory
        if (!localPath.startsWith(_getLocalUploadFolderPath())) {
            throw new Exception(String.format("Access path violation %s", localPath));
        }

        final File localFile = new File(localPath);
        if (localFile.exists()) {

            return _getUploadFileDescriptor(localFile);

        }
        return null;
    }

    /**
     * Goes through the path-checked overload, so a file outside the resources folder throws and a
     * missing file gives null rather than a default descriptor.
     */
    public LocalFileDescriptor getLocalFileDescriptor(final File localResourceFile) throws Exception {

        return _getLocalFileDescriptor(localResourceFile.getAbsolutePath());
    }

    //---------------------------------------------------------------------------------------------
    // Clear temporary resources
    //---------------------------------------------------------------------------------------------
    public void clear() {
        // Deletes the download target only when it exists and is a directory; if load() named a
        // regular file, nothing is removed. Failures are logged, not thrown.
        Logger.d(TAG, "clear()");
        try {
            final String localAbsoluteFilePath = getDownloadResourceAbsolutePath();

            File dest = new File(localAbsoluteFilePath);
            if (dest.exists() && dest.isDirectory()) {
                Logger.d(TAG, "clear() cleanDirectory() {}", dest);
                FolderUtils.deleteRecursively(dest);
            }
        } catch (IOException e) {
            Logger.e(TAG, e, "clear()");
        }
    }

    //---------------------------------------------------------------------------------------------
    // Create a new remote resource by uploading a temporary local file
    //---------------------------------------------------------------------------------------------
    private void _uploadFile(final String remoteFileUrl, final File localResourceFile, final MdcxBlobUploadLister listener) {

        // Posts the whole file as the body to remoteFileUrl through the async client. Every
        // failure path, including reading the file, ends in listener.onError, and an OK reply is
        // parsed into MdcxBlobDetails.
        Logger.d(TAG, "_uploadFile() - uploadFile file {}", remoteFileUrl);

        // Define callback
        final MdcHttpRequestCallback callback = new MdcHttpRequestCallback() {

            @Override
            public void onFailure(@NonNull IOException e) {
                Logger.e(e);
                Logger.d(TAG, "_uploadFile().onFailure downloading {} error ({})", remoteFileUrl, e.getMessage());
                listener.onError();
            }

            @Override
            public void onResponse(@NonNull MdcHttpResponse response) {

                Logger.d(TAG, "_uploadFile() - Uploading file {}, {}, response {}", remoteFileUrl, localResourceFile, response);

                if (response.isOk()) {
                    // Convert body response to object
                    try {

                        final String json = response.getBodyAsString();
                        // A body Gson can't parse throws here and is turned into onError.
                        MdcxBlobDetails blobDetails = new Gson().fromJson(json, MdcxBlobDetails.class);

                        listener.onProgress(1,1);
                        listener.onFinish(blobDetails);


                    } catch (Exception ex) {
                        listener.onError();
                    }

                } else {
                    listener.onError();
                }
            }
        };

        // Standard FILE Upload
        try {

            // readFileToByteArray loads the whole file into memory; the caller sends only files of
            // at most 1,048,576 bytes this way.
            RequestBody fileRequestBody = RequestBody.create(FileUtils.readFileToByteArray(localResourceFile));
            Request request = new Request.Builder()
                    .url(remoteFileUrl)
                    .post(fileRequestBody)
                    .build();

            final MdcHttpRequest.RequestHeader requestHeader = mPublicResource ? MdcHttpRequest.RequestHeader.NONE : MdcHttpRequest.RequestHeader.BEARER_AND_MDC;
            final MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(mBaseUrl, request, requestHeader);
            mMdcHttpClient.asyncExecute(mdcHttpRequest, callback);

        } catch (Exception e) {
            listener.onError();
        }

    }

    //---------------------------------------------------------------------------------------------
    // Create a new remote resource by uploading a chunk data file
    //---------------------------------------------------------------------------------------------
    @Nullable
    private MdcxBlobDetails _uploadChunk(final String remoteFileUrl, final String dataId, final long index, final long count, final byte[] chunkBytes) {

        // Sends one chunk synchronously and returns the parsed reply. It returns null for any
        // failure: an unparseable URL (HttpUrl.parse gives null), a network error, a non-OK status
        // or a body that can't be read. The response is closed in every case.
        MdcHttpResponse mdcHttpResponse = null;
        MdcxBlobDetails blobDetails = null;
        try {

            // Add query parameter chunk i of n
            final HttpUrl.Builder httpBuilder = HttpUrl.parse(remoteFileUrl).newBuilder();
            // For the third of three chunks this builds
            // <remoteFileUrl>/chunk?uploadId=<id>&chunkIndex=2&chunkCount=3&chunkSize=1048576. The
            // index is zero-based, and chunkSize is the fixed size even for the shorter last
            // chunk.
            httpBuilder.addPathSegment("chunk");
            httpBuilder.addQueryParameter("uploadId", dataId);
            httpBuilder.addQueryParameter("chunkIndex", String.valueOf(index));
            httpBuilder.addQueryParameter("chunkCount", String.valueOf(count));
            httpBuilder.addQueryParameter("chunkSize", String.valueOf(CHUNK_SIZE));

            RequestBody fileRequestBody = RequestBody.create(chunkBytes);
            Request request = new Request.Builder()
                    .url(httpBuilder.build())
                    .post(fileRequestBody)
                    .build();

            final MdcHttpRequest.RequestHeader requestHeader = mPublicResource ? MdcHttpRequest.RequestHeader.NONE : MdcHttpRequest.RequestHeader.BEARER_AND_MDC;
            final MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(mBaseUrl, request, requestHeader);
            mdcHttpResponse = mMdcHttpClient.execute(mdcHttpRequest);

            if (mdcHttpResponse.isOk()) {

                // Convert body response to object
                final String json = mdcHttpResponse.getBodyAsString();
                blobDetails = new Gson().fromJson(json, MdcxBlobDetails.class);
                return blobDetails;
            }


        } catch (Exception ex) {
            Logger.e(TAG, ex, "_uploadChunk() - Chunk id {}, index {}, of {}", dataId, index, count);
            // the error is reported to the caller by returning null

        } finally {
            ClosableUtils.closeSilently(mdcHttpResponse);
        }

        return null;
    }

    /**
     * Reads min(CHUNK_SIZE, size - offset) bytes. For a 2,621,440-byte file, the third call reads
     * 2,621,440 - 2,097,152 = 524,288 bytes. A read that returns -1 raises IOException, and the
     * offset then advances by the buffer length.
     */
    private byte[] _readChunk(final FileInputStream fis, final FileWalker fw) throws IOException {

        // Get the size of the chunk
        int chunkSize = (int) Math.min(CHUNK_SIZE, fw.getFileSize() - fw.getFileOffset());

        // create a buffer of that size and read the file into the buffer
        final byte[] buffer = new byte[chunkSize];
        if (fis.read(buffer, 0, buffer.length) == -1) {
            throw new IOException("reached EOF before reading desired bytes");
        }
        fw.incrementOffset(buffer.length);
        return buffer;
    }

    //---------------------------------------------------------------------------------------------
    // Download a remote resource
    //---------------------------------------------------------------------------------------------
    private void _downloadFile(final String remoteFileUrl, final File localResourceFile, final DownloadLister listener) {

        // Issues an async GET and streams the body straight into the target file, overwriting it.
        // On an OK reply it reports throttled progress, writes the descriptor, checks the size,
        // then calls onFinish or onError. A non-OK status or any exception while streaming gives
        // onError.
        Logger.d(TAG, "downloadFile() - Downloading file {}", remoteFileUrl);

        // Define callback
        final MdcHttpRequestCallback callback = new MdcHttpRequestCallback() {

            @Override
            public void onFailure(@NonNull IOException e) {
                Logger.e(e);
                Logger.d(TAG, "downloadFile().onFailure downloading {} error ({})", remoteFileUrl, e.getMessage());
                listener.onError();
            }

            @Override
            public void onResponse(@NonNull MdcHttpResponse response) {

                Logger.d(TAG, "onResponse() - Downloading file {}, {}, response {}", remoteFileUrl, localResourceFile, response);

                if (response.isOk()) {

                    BufferedInputStream bis = null;
                    FileOutputStream fos = null;

                    try {

                        // A negative value is still accepted later by _checkFileSize, as long as
                        // the file is not empty.
                        long totalBytes = response.getContentLength();
                        long progress = 0;

                        // Write the received data to the output file
                        bis = new BufferedInputStream(response.getBodyAsInputStream());
                        fos = new FileOutputStream(localResourceFile);

                        // Report process every PROGRESS_EVERY_MILLIS
                        long ts = System.currentTimeMillis();

                        byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                        int count;
                        // Each read returns at most 4096 bytes. If 10,000 bytes all arrive within
                        // 100 ms of the start, no throttled call is made and only the final
                        // (total, total) report is seen.
                        while (-1 != (count = bis.read(buffer))) {
                            fos.write(buffer, 0, count);
                            progress = progress + count;
                            // Report process every PROGRESS_EVERY_MILLIS
                            long ts2 = System.currentTimeMillis();
                            if ((ts2 - ts) >= PROGRESS_EVERY_MILLIS) {
                                listener.onProgress(progress, totalBytes);
                                ts = ts2;
                            }
                        }

                        // 100% progress
                        listener.onProgress(totalBytes, totalBytes);

                        // Close streams
                        ClosableUtils.closeSilently(fos);
                        // Both streams are closed before the descriptor is written and the length
                        // is measured, so the size check sees the finished file.
                        ClosableUtils.closeSilently(bis);

                        // Mark the file as downloaded
                        LocalFileDescriptor localFileDescriptor = _writeLocalFileDescriptor(localResourceFile, response);

                        // Build the response descriptor
                        ResourceDescriptor resourceDescriptor = new ResourceDescriptor(localFileDescriptor.getContentType(), localFileDescriptor.getContentLength(), localResourceFile.getAbsolutePath());

                        //  Check downloaded file size
                        Logger.d(TAG, "downloadFile().onResponse - downloaded {}, now checking size, expected {} bytes", remoteFileUrl, totalBytes);
                        // At this point the descriptor is already on disk and holds the reply's
                        // content type and declared length, not the measured file length.
                        final CheckFileSize checkFileSize = _checkFileSize(localResourceFile, totalBytes);

                        if (checkFileSize.isDone()) {
                            Logger.d(TAG, "downloadFile().onResponse - {} correct size {} bytes", remoteFileUrl, checkFileSize.getSize());
                            listener.onFinish(resourceDescriptor);
                        } else {
                            Logger.d(TAG, "downloadFile().onResponse - {} invalid size {} bytes", remoteFileUrl, checkFileSize.getSize());
                            // Not marked as downloaded, so a later call does not serve it from the cache
                            _deleteFileDescriptor(localResourceFile);
                            listener.onError();
                        }

                    } catch (Exception e) {
                        // The streams are closed again here because the exception may come before
                        // the closes above.
                        ClosableUtils.closeSilently(fos);
                        ClosableUtils.closeSilently(bis);
                        Logger.e(e);
                        Logger.d(TAG, "downloadFile().onResponse - {} error ( {} )", remoteFileUrl, e.getMessage());
                        listener.onError();
                    }

                } else {
                    listener.onError();
                }

            }
        };

        Request request = new Request.Builder()
                .url(remoteFileUrl)
                .get()
                .build();

        final MdcHttpRequest.RequestHeader requestHeader = mPublicResource ? MdcHttpRequest.RequestHeader.NONE : MdcHttpRequest.RequestHeader.BEARER_AND_MDC;
        final MdcHttpRequest mdcHttpRequest = new MdcHttpRequest(mBaseUrl, request, requestHeader);
        mMdcHttpClient.asyncExecute(mdcHttpRequest, callback);
    }

    //---------------------------------------------------------------------------------------------
    // Get file name and file path for local storage
    //---------------------------------------------------------------------------------------------
    private String getDownloadResourceAbsolutePath() throws IOException {
        // Get file path and create it if needed
        mLocalRootFolderPath = AppResources.getResourcesFolderPath();
        // The root folder is created on every call, so getRemoteResource and clear() can rely on
        // it existing; forceMkdir throws IOException if it can't be made.
        FileUtils.forceMkdir(new File(mLocalRootFolderPath));
        // The result is the download target, and its descriptor name is this plus .descriptor.
        // Only the root folder is created, so a file name with subfolders needs them to exist
        // already; otherwise opening the output stream fails and the attempt counts as an error.
        return mLocalRootFolderPath + FileNameUtils.startWithSeparator(mResourceFileName);
    }

    //---------------------------------------------------------------------------------------------
    // Get folder paths for local storage, creating them if needed
    //---------------------------------------------------------------------------------------------
    private String _getLocalResourceFolderPath() throws IOException {
        // The absolute path returned here is the prefix that every resources-folder access check
        // in this class compares normalized paths against.
        File dest = new File(PRIVATE_RESOURCES_FOLDER_NAME);
        if (!dest.exists()) {
            FileUtils.forceMkdir(dest);
            Logger.d(TAG, "getLocalResourceFolderPath() - create local folder {}", PRIVATE_RESOURCES_FOLDER_NAME);
        }
        return dest.getAbsolutePath();
    }

    private String _getLocalUploadFolderPath() throws IOException {
        // Same creation rule for the upload folder, whose path is the prefix for the upload access
        // checks.
        File dest = new File(PRIVATE_UPLOAD_FOLDER_NAME);
        if (!dest.exists()) {
            FileUtils.forceMkdir(dest);
            Logger.d(TAG, "getLocalUploadFolderPath() - create local folder {}", PRIVATE_UPLOAD_FOLDER_NAME);
        }
        return dest.getAbsolutePath();
    }

    //---------------------------------------------------------------------------------------------
    // Check that the downloaded file has the correct size
    //---------------------------------------------------------------------------------------------
    private CheckFileSize _checkFileSize(File localResourceFile, long totalBytes) {

        // done starts false and size starts at 0, so an exception, or an empty file with an
        // unknown expected length, reports failure.
        CheckFileSize check = new CheckFileSize();

        try {
            long resourceLen = localResourceFile.length();

            // If the totalBytes is negative and the file has size then true
            if (totalBytes < 0) {
                if (resourceLen > 0) {
                    check.setDone(true);
                    check.setSize(resourceLen);
                }
            }
            // If the totalBytes is positive, compare size with the original one
            else {
                // For example, 5000 expected and 5000 on disk gives done with size 5000; 4096 on
                // disk gives not done, still recording 4096 for the log.
                check.setDone(!(resourceLen != totalBytes));
                check.setSize(resourceLen);
            }

        } catch (Exception ignored) {

        }

        return check;
    }


    private LocalFileDescriptor _writeLocalFileDescriptor(File localResourceFile, MdcHttpResponse response) {
        // A download stores the reply's type and declared length with an empty label.
        return _writeLocalFileDescriptor(localResourceFile, response.getContentType(), response.getContentLength(), "");
    }


    private LocalFileDescriptor _writeLocalFileDescriptor(File localResourceFile, String contentType, long fileLength, String label) {

        File descriptorFile = new File(localResourceFile.getAbsolutePath() + DESCRIPTOR_FILE_EXT);

        LocalFileDescriptor descritor = new LocalFileDescriptor();

        try {
            // The yyyyMMddHHmmssSSS text is 17 digits, which fits in a long, and within one time
            // zone a later download gets a larger number.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
            descritor = new LocalFileDescriptor(contentType, fileLength, Long.parseLong(formatter.format(new Date())), label);
            String json = new Gson().toJson(descritor);
            FileUtils.write(descriptorFile, json, Charset.defaultCharset());
        } catch (Exception e) {
            // A failed write is only logged, and the descriptor built above is still returned, so
            // callers continue as if the file were marked.
            Logger.e(TAG, "writeLocalFileDescriptor({})", descriptorFile.getAbsolutePath(), e);
        }

        return descritor;
    }


    /**
     * Reads the JSON descriptor next to a file. A missing, unreadable, empty or unparseable
     * descriptor yields the default: empty type, zero length, zero timestamp and empty label.
     */
    private LocalFileDescriptor _getLocalFileDescriptor(File localResourceFile) {

        LocalFileDescriptor descritor = new LocalFileDescriptor();
        File descriptorFile = new File(localResourceFile.getAbsolutePath() + DESCRIPTOR_FILE_EXT);

        try {

            String json = StringUtils.trim(FileUtils.readFileToString(descriptorFile, Charset.defaultCharset()));
            if (!json.isEmpty()) {
                descritor = new Gson().fromJson(json, LocalFileDescriptor.class);
            }

        } catch (Exception e) {
            Logger.e(TAG, "getLocalFileDescriptor({})", descriptorFile.getAbsolutePath(), e);
        }

        return descritor;
    }
    /**
     * Path-checked entry for the public getLocalFileDescriptor: outside the resources folder it
     * throws, a missing file gives null, and otherwise the File overload is used.
     */
    private LocalFileDescriptor _getLocalFileDescriptor(String fileAbsolutePath) throws Exception {

        final String localPath = FileNameUtils.normalize(fileAbsolutePath);

        // Verify that the data can be returned only if it is hosted on a mDC private directory
        if (!localPath.startsWith(_getLocalResourceFolderPath())) {
            throw new Exception(String.format("Access path violation %s", localPath));
        }

        final File localFile = new File(localPath);
        if (localFile.exists()) {

            return _getLocalFileDescriptor(localFile);

        }
        return null;
    }

    /**
     * Stores the four upload values as JSON next to the upload file; errors are only logged.
     */
    private void _writeUploadFileDescriptor(File localResourceFile, String bundleId, String group, String category, String categoryValue) {

        File descriptorFile = new File(localResourceFile.getAbsolutePath() + DESCRIPTOR_FILE_EXT);

        try {
            FileUtils.write(descriptorFile, JSonUtils.objectToJson(new UploadFileDescriptor(bundleId, group, category, categoryValue)), Charset.defaultCharset());
        } catch (Exception e) {
            Logger.e(TAG, "writeLocalFileDescriptor({})", descriptorFile.getAbsolutePath(), e);
        }
    }

    private UploadFileDescriptor _getUploadFileDescriptor(File localResourceFile) {

        File descriptorFile = new File(localResourceFile.getAbsolutePath() + DESCRIPTOR_FILE_EXT);

        UploadFileDescriptor descritor = null;
        try {
            descritor = JSonUtils.jsonToObject(FileUtils.readFileToString(descriptorFile, Charset.defaultCharset()), UploadFileDescriptor.class);
        } catch (Exception e) {
            Logger.e(TAG, "getUploadFileDescriptor({})", descriptorFile.getAbsolutePath(), e);
        }

        return descritor;
    }

    /**
     * Serves both local resources and upload files, since both keep their descriptor at path plus
     * .descriptor; deletion errors are only logged.
     */
    private void _deleteFileDescriptor(File localResourceFile) {

        File descriptorFile = new File(localResourceFile.getAbsolutePath() + DESCRIPTOR_FILE_EXT);

        try {
            if (descriptorFile.exists()) {
                FileUtils.forceDelete(descriptorFile);
            }

        } catch (Exception e) {
            Logger.e(TAG, "_deleteFileDescriptor({})", descriptorFile.getAbsolutePath(), e);
        }
    }

    //---------------------------------------------------------------------------------------------
    // Helper Classes
    //---------------------------------------------------------------------------------------------
    private static class FileWalker {
        /**
         * Byte count of the whole file, fixed at creation; the bytes still to read are this minus
         * fileOffset.
         */
        private final long fileSize;
        private int fileOffset;

        public FileWalker(long fileSize) {
            this.fileSize = fileSize;
        }

        public long getFileSize() {
            return fileSize;
        }

        public int getFileOffset() {
            return fileOffset;
        }

        public void incrementOffset(int offset) {
            fileOffset +=offset;
        }
    }

    private static class CheckFileSize {
        /**
         * Result of the download size check: done is the pass flag, and size is the length
         * measured on disk.
         */
        private boolean done = false;
        private long size = 0;

        public boolean isDone() {
            return done;
        }

        public void setDone(boolean done) {
            this.done = done;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    /**
     * Result handed to callers for stored files: type, length, absolute local path and label. The
     * three-argument and one-argument constructors set an empty label; the one-argument form, with
     * an empty type and zero length, is used for failed downloads.
     */
    public static class ResourceDescriptor {

        private final String contentType;
        private final long contentLength;
        private final String localUri;
        private final String label;

        public ResourceDescriptor(String contentType, long contentLength, String localUri) {
            this.contentType = contentType;
            this.contentLength = contentLength;
            this.localUri = localUri;
            this.label = "";
        }

        public ResourceDescriptor(String contentType, long contentLength, String localUri, String label) {
            this.contentType = contentType;
            this.contentLength = contentLength;
            this.localUri = localUri;
            this.label = label;
        }


        public ResourceDescriptor(String localUri) {
            this.contentType = "";
            this.contentLength = 0;
            this.localUri = localUri;
            this.label = "";
        }

        public String getContentType() {
            return contentType;
        }

        public long getContentLength() {
            return contentLength;
        }

        public String getLocalUri() {
            return localUri;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return "ResourceDescriptor{" +
                    "contentType='" + contentType + '\'' +
                    ", contentLength=" + contentLength +
                    ", localUri='" + localUri + '\'' +
                    ", label='" + label + '\'' +
                    '}';
        }
    }

    /**
     * Built by Gson from the server's JSON reply to an upload, with JSON keys matched to these
     * field names. length is an int, so it holds sizes up to Integer.MAX_VALUE.
     */
    public static class MdcxBlobDetails {
        private final String owner;
        private final String bucket;
        private final String blobId;
        private final String filename;
        private final String mediaType;
        private final String storageType;
        private final int length;

        public MdcxBlobDetails(final String owner, final String bucket, final String blobId, final String filename, final String mediaType, final String storageType, final int length) {
            this.owner = owner;
            this.bucket = bucket;
            this.blobId = blobId;
            this.filename = filename;
            this.mediaType = mediaType;
            this.storageType = storageType;
            this.length = length;
        }

        public String getBucket() {
            return bucket;
        }

        public String getFilename() {
            return filename;
        }

        public String getStorageType() {
            return storageType;
        }

        public String getOwner() {
            return owner;
        }

        public String getBlobId() {
            return blobId;
        }

        public String getMediaType() {
            return mediaType;
        }

        public int getLength() {
            return length;
        }

        @Override
        public String toString() {
            return "BlobDetails{" +
                    "owner='" + owner + '\'' +
                    ", bucket='" + bucket + '\'' +
                    ", blobId='" + blobId + '\'' +
                    ", filename='" + filename + '\'' +
                    ", mediaType='" + mediaType + '\'' +
                    ", storageType='" + storageType + '\'' +
                    ", length=" + length +
                    '}';
        }
    }

    /**
     * The JSON content of a .descriptor file, written and read with Gson. The no-argument
     * constructor gives the defaults returned when no descriptor can be read.
     */
    public static class LocalFileDescriptor {

        private String contentType;
        private long contentLength;
        /**
         * Timestamp from _writeLocalFileDescriptor as yyyyMMddHHmmssSSS digits, or 0 in the
         * defaults.
         */
        private long downloadTs;
        private String label;

        public LocalFileDescriptor() {
            contentType = "";
            contentLength = 0;
            downloadTs = 0 ;
            label = "";

        }

        public LocalFileDescriptor(String contentType, long contentLength, long downloadTs, String label) {
            this.contentType = contentType;
            this.contentLength = contentLength;
            this.downloadTs = downloadTs;
            this.label = label;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public long getContentLength() {
            return contentLength;
        }

        public void setContentLength(long contentLength) {
            this.contentLength = contentLength;
        }

        public long getDownloadTs() {
            return downloadTs;
        }

        public void setDownloadTs(long downloadTs) {
            this.downloadTs = downloadTs;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Stored next to each upload file; groupId holds the group argument and categoryKey the
     * categoryValue argument of copyOrMoveLocalResourceToUpload.
     */
    public static class UploadFileDescriptor {

        private final String bundleId;
        private final String groupId;
        private final String category;
        private final String categoryKey;

        public UploadFileDescriptor(String bundleId, String groupId, String category, String categoryKey) {
            this.bundleId = bundleId;
            this.groupId = groupId;
            this.category = category;
            this.categoryKey = categoryKey;
        }

        public String getBundleId() {
            return bundleId;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getCategory() {
            return category;
        }

        public String getCategoryKey() {
            return categoryKey;
        }
    }


    // Descriptor of a blob uploaded to the back-end
    public static class UploadBlobFileDescriptor {

        /**
         * Filled from the server's reply, with contentLength widened from its int length.
         */
        private final String blobId;
        private final String contentType;
        private final long contentLength;
        private final String bucket;
        private final String fileName;


        public UploadBlobFileDescriptor(String blobId, String contentType, long contentLength, String bucket, String fileName) {
            this.blobId = blobId;
            this.contentType = contentType;
            this.contentLength = contentLength;
            this.bucket = bucket;
            this.fileName = fileName;
        }

        public String getBlobId() {
            return blobId;
        }

        public String getContentType() {
            return contentType;
        }

        public long getContentLength() {
            return contentLength;
        }

        public String getBucket() {
            return bucket;
        }

        public String getFileName() {
            return fileName;
        }

    }

    // Content of a local resource, either as text or as base64
    public static class ResourceDescriptorContent {

        /**
         * Type and length come from the descriptor, not from the returned text, so they describe
         * the stored bytes even when content is that file decoded in the default charset.
         */
        private final String contentType;
        private final long contentLength;
        private final String content;
        private final String base64;
        private final String label;

        public ResourceDescriptorContent(String contentType, long contentLength, String content, String base64, String label) {
            this.contentType = contentType;
            this.contentLength = contentLength;
            this.content = content;
            this.base64 = base64;
            this.label = label;
        }

        public String getContentType() {
            return contentType;
        }

        public long getContentLength() {
            return contentLength;
        }

        public String getContent() {
            return content;
        }

        public String getBase64() {
            return base64;
        }

        public String getLabel() {
            return label;
        }
    }

}
