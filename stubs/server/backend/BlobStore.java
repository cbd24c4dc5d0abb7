/*
 * Part of the back-end stand-in (see BackendServer): bundle downloads, zipped on request from the
 * bundle folders it ships, and the blob store with single and chunked uploads.
 */
package backend;

import backend.BackendServer.ApiError;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class BlobStore {

    static final class Blob {
        String blobId;
        String owner;
        String bucket;
        String filename;
        String mediaType;
        byte[] bytes;
    }

    /** A chunked upload in progress: the chunks received so far, by index. */
    private static final class Upload {
        byte[][] chunks;
        int received;
    }

    private final File mBundlesFolder;
    private final DataStore mData;
    private final Map<String, Blob> mBlobs = new HashMap<>();
    private final Map<String, Upload> mUploads = new HashMap<>();

    BlobStore(File bundlesFolder, DataStore data) {
        mBundlesFolder = bundlesFolder;
        mData = data;
    }

    /**
     * The bundle's folder as a zip whose entries start with the bundle id. A bundle the user's area
     * does not list is BUNDLE_NOT_FOUND; one without an Android build is BUNDLE_VERSION_NOT_FOUND.
     */
    byte[] bundleZip(Accounts.User user, JsonObject request) {
        String bundleId = Accounts.text(request, "bundleId");
        if (!mData.hasBundle(user.area, bundleId)) {
            throw new ApiError(404, "BUNDLE_NOT_FOUND", "No bundle " + bundleId);
        }
        Path folder = new File(mBundlesFolder, bundleId).toPath();
        if (!Accounts.text(request, "os").equals("Android") || !Files.isRegularFile(folder.resolve("index.android.jsbundle"))) {
            throw new ApiError(404, "BUNDLE_VERSION_NOT_FOUND", "No Android version of bundle " + bundleId);
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip); Stream<Path> walk = Files.walk(folder)) {
            for (Path file : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                out.putNextEntry(new ZipEntry(bundleId + "/" + folder.relativize(file).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return zip.toByteArray();
    }

    /** Stores a blob: a private one of owner, or a public one when owner is null. */
    Map<String, Object> upload(Accounts.User owner, Map<String, String> query, byte[] bytes) {
        return details(store(owner, query, bytes));
    }

    /**
     * Stores one chunk of an upload. The answer to the last missing chunk describes the whole blob;
     * the others describe the upload so far, with length 0.
     */
    Map<String, Object> uploadChunk(Accounts.User owner, Map<String, String> query, byte[] bytes) {
        String uploadId = query.getOrDefault("uploadId", "");
        int index;
        int count;
        try {
            index = Integer.parseInt(query.get("chunkIndex"));
            count = Integer.parseInt(query.get("chunkCount"));
        } catch (RuntimeException e) {
            throw new ApiError(400, "GENERAL", "chunkIndex and chunkCount required");
        }
        Upload upload = mUploads.computeIfAbsent(uploadId, id -> new Upload());
        if (upload.chunks == null) {
            upload.chunks = new byte[count][];
        }
        if (uploadId.isEmpty() || count != upload.chunks.length || index < 0 || index >= count) {
            throw new ApiError(400, "GENERAL", "Chunk " + index + " of " + count + " does not fit upload " + uploadId);
        }
        if (upload.chunks[index] == null) {
            upload.received++;
        }
        upload.chunks[index] = bytes;
        if (upload.received < count) {
            return Accounts.map("bucket", query.getOrDefault("bucket", ""), "filename", query.getOrDefault("filename", ""), "length", 0);
        }
        mUploads.remove(uploadId);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (byte[] chunk : upload.chunks) {
            whole.writeBytes(chunk);
        }
        return details(store(owner, query, whole.toByteArray()));
    }

    /** A public blob for anyone; a private one only for its owner. The bucket, when given, must match. */
    Blob download(Accounts.User user, String blobId, String bucket) {
        Blob blob = mBlobs.get(blobId);
        if (blob == null || (bucket != null && !bucket.equals(blob.bucket))) {
            throw new ApiError(404, "BLOB_NOT_FOUND", "No blob " + blobId);
        }
        if (blob.owner != null && (user == null || !user.username.equals(blob.owner))) {
            throw new ApiError(403, "INVALID_AUTH", "The blob is private");
        }
        return blob;
    }

    private Blob store(Accounts.User owner, Map<String, String> query, byte[] bytes) {
        Blob blob = new Blob();
        blob.blobId = UUID.randomUUID().toString();
        blob.owner = owner == null ? null : owner.username;
        blob.bucket = query.getOrDefault("bucket", "");
        blob.filename = query.getOrDefault("filename", blob.blobId);
        String mediaType = URLConnection.guessContentTypeFromName(blob.filename);
        blob.mediaType = mediaType != null ? mediaType : "application/octet-stream";
        blob.bytes = bytes;
        mBlobs.put(blob.blobId, blob);
        return blob;
    }

    private static Map<String, Object> details(Blob blob) {
        return Accounts.map("owner", blob.owner == null ? "public" : blob.owner, "bucket", blob.bucket, "blobId", blob.blobId,
                "filename", blob.filename, "mediaType", blob.mediaType, "storageType", "MEMORY", "length", blob.bytes.length);
    }
}
