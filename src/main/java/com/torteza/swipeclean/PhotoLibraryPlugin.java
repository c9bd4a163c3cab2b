/*
 * Connects a web UI to the device's photo and video library and to a paired computer on the local
 * network. Asset ids from getPhotos pass through uriFor, which every other call uses to reach
 * MediaStore for thumbnails, deletion, sharing, hashing and metadata. A background indexing thread
 * fills two static maps, image fingerprints and face embeddings, and writes them to files in the
 * app's files directory; findSimilar, findDuplicates and getPeople work on snapshots of those
 * maps, and each loader reads its file at most once per process, so it must run before the maps
 * are read. On newer systems deletion waits for a system confirmation whose result arrives in the
 * launcher registered in load. computerRequest talks HTTPS to a discovered computer, checks its
 * certificate against a SHA-256 pin, and can stream downloads into a cache folder that load and
 * removePcFiles prune.
 */
package com.torteza.swipeclean;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Capacitor plugin for PhotoLibrary.
 *
 * JS passes an opaque asset id (the MediaStore id, "v"-prefixed for videos)
 * and receives file or content uris back.
 */
@CapacitorPlugin(
    name = "PhotoLibrary",
    permissions = {
        @Permission(alias = "photos", strings = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
        }),
        @Permission(alias = "photosLegacy", strings = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        })
    }
)
public class PhotoLibraryPlugin extends Plugin {

    // The two collections every query goes to; ids from IMAGES are bare numbers and ids from
    // VIDEOS carry a "v" prefix, which is how the rest of the class tells them apart.
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    // Registered once in load and reused by every deletePhotos call that needs the system trash
    // confirmation.
    private ActivityResultLauncher<IntentSenderRequest> deleteLauncher;
    // The call waiting on the trash dialog; deletePhotos sets it and the launcher callback
    // resolves and clears it, so it holds one call at a time.
    private PluginCall pendingDelete;
    // Sizes are summed before the dialog opens, because the rows are gone once the trash request
    // succeeds; the total is reported only on confirmation.
    private long pendingBytes;

    // Runs when the plugin is created: it clears leftover downloads, registers the delete launcher
    // and drops full-size renders, while small thumbnails stay cached across runs.
    @Override
    public void load() {
        // Files downloaded from a computer — purge anything a previous run
        // left behind.
        File pc = new File(getContext().getCacheDir(), "pcfiles");
        // listFiles returns null when the folder does not exist yet, as on a first run; only
        // top-level files are removed here.
        File[] old = pc.listFiles();
        if (old != null) {
            for (File f : old) f.delete();
        }

        // Any result code other than RESULT_OK, such as the user dismissing the dialog, resolves
        // with deleted false and zero bytes.
        deleteLauncher = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                // A result with no call waiting is dropped rather than resolving a stale or
                // missing call.
                if (pendingDelete == null) return;
                boolean ok = result.getResultCode() == Activity.RESULT_OK;
                JSObject ret = new JSObject();
                ret.put("deleted", ok);
                ret.put("bytes", ok ? pendingBytes : 0);
                pendingDelete.resolve(ret);
                pendingDelete = null;
            }
        );
        // deleteDir recurses, so the whole full folder and its contents go, and getImage recreates
        // it on demand.
        deleteDir(new File(getContext().getCacheDir(), "photo-cache/full"));
    }

    // Any id starting with "v" counts as a video; image ids are built from a number alone, so they
    // never match.
    private static boolean isVideo(String id) {
        return id.startsWith("v");
    }

    // "v123" becomes the video uri with id 123 and "45" the image uri with id 45; a non-numeric
    // remainder throws NumberFormatException, and how that surfaces depends on the caller's own
    // try block.
    private static Uri uriFor(String id) {
        if (isVideo(id)) {
            return ContentUris.withAppendedId(VIDEOS, Long.parseLong(id.substring(1)));
        }
        return ContentUris.withAppendedId(IMAGES, Long.parseLong(id));
    }

    // From TIRAMISU on, media access is split into the READ_MEDIA permissions of the "photos"
    // alias; earlier releases use the storage permissions of "photosLegacy".
    private String alias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "photos" : "photosLegacy";
    }

    // Resolves at once when access is already granted; otherwise it asks and answers later through
    // accessCallback.
    @PluginMethod
    public void requestAccess(PluginCall call) {
        if (getPermissionState(alias()) == PermissionState.GRANTED) {
            resolveStatus(call);
        } else {
            // The callback is looked up by name, so the string must match the method annotated
            // with @PermissionCallback.
            requestPermissionForAlias(alias(), call, "accessCallback");
        }
    }

    @PermissionCallback
    private void accessCallback(PluginCall call) {
        resolveStatus(call);
    }

    // GRANTED maps to "granted" and DENIED to "denied"; any other state, including the prompt
    // states, reports "prompt".
    private void resolveStatus(PluginCall call) {
        PermissionState s = getPermissionState(alias());
        JSObject ret = new JSObject();
        ret.put("status", s == PermissionState.GRANTED ? "granted" :
            s == PermissionState.DENIED ? "denied" : "prompt");
        call.resolve(ret);
    }

    // Runs on the bridge's background executor; images are appended before videos with no sorting,
    // so order follows the provider's default order within each collection.
    @PluginMethod
    public void getPhotos(PluginCall call) {
        getBridge().execute(() -> {
            JSArray items = new JSArray();
            try {
                addItems(items, IMAGES, false);
                addItems(items, VIDEOS, true);
            } catch (Exception e) {
                // A failure in either collection rejects the whole call; items already collected
                // are discarded.
                call.reject("Could not read photos", e);
                return;
            }
            JSObject ret = new JSObject();
            ret.put("photos", items);
            call.resolve(ret);
        });
    }

    // Column positions matter: the reads below use fixed indices 0 to 8, so any new column has to
    // be added after them or every index shifted.
    private void addItems(JSArray items, Uri collection, boolean video) {
        List<String> cols = new ArrayList<>();
        cols.add(MediaStore.MediaColumns._ID);
        cols.add(MediaStore.MediaColumns.DATE_TAKEN);
        cols.add(MediaStore.MediaColumns.DATE_ADDED);
        cols.add(MediaStore.MediaColumns.WIDTH);
        cols.add(MediaStore.MediaColumns.HEIGHT);
        cols.add(MediaStore.MediaColumns.SIZE);
        // Used to spot screenshots; these read no bytes.
        cols.add(MediaStore.MediaColumns.DISPLAY_NAME);
        cols.add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
        // Only video queries get the ninth column, which is why duration is read only when video
        // is true.
        if (video) cols.add(MediaStore.Video.Media.DURATION);

        ContentResolver resolver = getContext().getContentResolver();
        try (Cursor c = resolver.query(
            collection, cols.toArray(new String[0]), null, null, null
        )) {
            // A null cursor adds nothing for this collection and raises no error.
            if (c == null) return;
            while (c.moveToNext()) {
                long taken = c.getLong(1);
                // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds, so the fallback scales;
                // an added value of 1000 becomes a taken value of 1000000.
                if (taken == 0) taken = c.getLong(2) * 1000L; // fall back to added

                JSObject o = new JSObject();
                // Builds the same id format that uriFor parses, for example "v57" for video row
                // 57.
                o.put("id", (video ? "v" : "") + c.getLong(0));
                o.put("taken", taken);
                o.put("width", c.getInt(3));
                o.put("height", c.getInt(4));
                o.put("size", c.getLong(5));
                o.put("type", video ? "video" : "image");
                o.put("name", c.getString(6));
                // Match on both the filename and the bucket name
                String bucket = c.getString(7);
                // Filename and bucket are joined with a space and lowercased, null parts becoming
                // empty; "Screenshot_1.png" in bucket "Pictures" gives "screenshot_1.png
                // pictures", which matches.
                String hay = ((c.getString(6) == null ? "" : c.getString(6)) + " " +
                    (bucket == null ? "" : bucket)).toLowerCase();
                if (hay.contains("screenshot") || hay.contains("screen record") ||
                    hay.contains("screenrecord")) {
                    // The key is only added when true, so non-screenshots have no "screenshot"
                    // field at all.
                    o.put("screenshot", true);
                }
                // DURATION is in milliseconds and is sent as seconds; 12500 becomes 12.5.
                if (video) o.put("duration", c.getLong(8) / 1000.0);
                items.put(o);
            }
        }
    }

    // Runs on the calling thread; a missing row or a failed query yields size 0, but an id that
    // uriFor cannot parse throws out of this method.
    @PluginMethod
    public void getInfo(PluginCall call) {
        String id = call.getString("id");
        if (id == null) { call.reject("id is required"); return; }
        JSObject ret = new JSObject();
        ret.put("size", sizeOf(uriFor(id)));
        call.resolve(ret);
    }

    // Returns 0 when the uri has no row or the query throws, so callers cannot tell a zero-byte
    // file from a missing one.
    private long sizeOf(Uri uri) {
        try (Cursor c = getContext().getContentResolver().query(
            uri, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getLong(0);
        } catch (Exception ignored) {}
        return 0;
    }

    // Renders a JPEG of the asset scaled toward the requested size, caches it by id and size, and
    // returns its file uri.
    @PluginMethod
    public void getImage(PluginCall call) {
        String id = call.getString("id");
        if (id == null) { call.reject("id is required"); return; }
        // Sizes below 64 are raised to 64 and the default is 400; a request for 32 produces a 64
        // render.
        int size = Math.max(64, call.getInt("size", 400));
        // Small sizes go to the thumbs cache, larger ones to the full cache,
        // which is cleared on every load
        final boolean thumb = size <= 600;

        // Decoding and compression run on the bridge executor, off the thread that received the
        // call.
        getBridge().execute(() -> {
            try {
                File dir = new File(getContext().getCacheDir(),
                    "photo-cache/" + (thumb ? "thumbs" : "full"));
                dir.mkdirs();
                // The cache name is id plus size, such as "v12_400.jpg"; an existing file is
                // served as is with no check against the source asset.
                File file = new File(dir, id + "_" + size + ".jpg");

                // Only a cache miss decodes and writes; a failed decode rejects without creating
                // the file.
                if (!file.exists()) {
                    Bitmap bmp = load(id, size);
                    if (bmp == null) { call.reject("Could not load photo"); return; }
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        // Thumbnails use quality 75, sizes above 2048 use 95 and the rest 90; a
                        // 1200 request goes to full/ at 90.
                        bmp.compress(Bitmap.CompressFormat.JPEG,
                            thumb ? 75 : (size > 2048 ? 95 : 90), out);
                    }
                }

                JSObject ret = new JSObject();
                // A file uri into the app cache is returned, not the MediaStore uri.
                ret.put("path", Uri.fromFile(file).toString());
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Could not load photo", e);
            }
        });
    }

    // Produces a bitmap near size on its longer side: on Q and later through the provider's
    // thumbnailer, before that through a first video frame or a power-of-two subsampled image
    // decode.
    private Bitmap load(String id, int size) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = uriFor(id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return resolver.loadThumbnail(uri, new Size(size, size), null);
        }
        if (isVideo(id)) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(getContext(), uri);
                // Before Q, videos return the frame at time zero at its native resolution; size is
                // not applied on this path.
                return mmr.getFrameAtTime(0L);
            } finally {
                mmr.release();
            }
        }
        // The first decode reads only the dimensions into bounds; the stream is consumed, so the
        // real decode opens a second one.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // sample doubles while halving again still leaves the long side at or above size; 4000 px
        // at size 400 goes 2, 4, 8 and stops before 16, because 4000/16 is 250, so the decode is
        // 500 px.
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    // Only "v" ids are accepted; image ids are rejected with the same message as a missing video.
    @PluginMethod
    public void getVideo(PluginCall call) {
        String id = call.getString("id");
        if (id == null || !isVideo(id)) { call.reject("Video not found"); return; }
        // Hand back the real MediaStore uri — no copying
        JSObject ret = new JSObject();
        ret.put("path", uriFor(id).toString());
        call.resolve(ret);
    }

    // Deletes the listed assets and resolves with whether it worked and how many bytes were freed.
    @PluginMethod
    public void deletePhotos(PluginCall call) {
        JSArray ids = call.getArray("ids", new JSArray());
        List<Uri> uris = new ArrayList<>();
        try {
            // Every id is parsed before anything is touched, so one bad id rejects the call with
            // nothing deleted.
            for (int i = 0; i < ids.length(); i++) uris.add(uriFor(ids.getString(i)));
        } catch (Exception e) {
            call.reject("Bad ids", e);
            return;
        }
        // An empty list resolves as a successful delete of zero bytes without showing any dialog.
        if (uris.isEmpty()) {
            JSObject ok = new JSObject();
            ok.put("deleted", true);
            ok.put("bytes", 0);
            call.resolve(ok);
            return;
        }

        // Sizes are read one query per uri before deletion; unreadable entries add 0.
        long bytes = 0;
        for (Uri u : uris) bytes += sizeOf(u);

        // From R on, createTrashRequest with true moves the items to the system trash after the
        // user confirms, and the outcome arrives in the launcher callback registered in load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The OS shows its own confirmation dialog for the trash request.
            PendingIntent pi = MediaStore.createTrashRequest(
                getContext().getContentResolver(), uris, true);
            // The call is parked rather than resolved here; the launcher callback resolves it with
            // pendingBytes.
            pendingDelete = call;
            pendingBytes = bytes;
            IntentSenderRequest req =
                new IntentSenderRequest.Builder(pi.getIntentSender()).build();
            deleteLauncher.launch(req);
        } else {
            // Before R, rows are deleted directly on a background thread; if any delete throws,
            // the call reports deleted false and zero bytes even though earlier deletes may have
            // gone through.
            long total = bytes;
            getBridge().execute(() -> {
                ContentResolver r = getContext().getContentResolver();
                boolean allOk = true;
                for (Uri u : uris) {
                    try { r.delete(u, null, null); } catch (Exception e) { allOk = false; }
                }
                JSObject ret = new JSObject();
                ret.put("deleted", allOk);
                ret.put("bytes", allOk ? total : 0);
                call.resolve(ret);
            });
        }
    }

    // Totals per collection come from the MediaStore sizes, while device totals come from StatFs
    // on the data partition.
    @PluginMethod
    public void getStorageInfo(PluginCall call) {
        getBridge().execute(() -> {
            long[] photos = sumSizes(IMAGES);
            long[] videos = sumSizes(VIDEOS);
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            JSObject ret = new JSObject();
            ret.put("photoBytes", photos[0]);
            ret.put("photoCount", photos[1]);
            ret.put("videoBytes", videos[0]);
            ret.put("videoCount", videos[1]);
            ret.put("totalBytes", fs.getTotalBytes());
            ret.put("freeBytes", fs.getAvailableBytes());
            call.resolve(ret);
        });
    }

    // Returns {bytes, count}; if the query fails midway, the sums gathered so far are returned.
    private long[] sumSizes(Uri collection) {
        long bytes = 0, count = 0;
        try (Cursor c = getContext().getContentResolver().query(
            collection, new String[]{MediaStore.MediaColumns.SIZE}, null, null, null)) {
            if (c == null) return new long[]{0, 0};
            while (c.moveToNext()) { bytes += c.getLong(0); count++; }
        } catch (Exception ignored) {}
        return new long[]{bytes, count};
    }

    // Passes hour, minute and threshold to BusyCheckReceiver.schedule with defaults 20, 0 and 30,
    // then resolves without waiting for any result.
    @PluginMethod
    public void scheduleBusyCheck(PluginCall call) {
        BusyCheckReceiver.schedule(getContext(),
            call.getInt("hour", 20), call.getInt("minute", 0),
            call.getInt("threshold", 30));
        call.resolve();
    }

    // Resolves right after BusyCheckReceiver.cancel returns.
    @PluginMethod
    public void cancelBusyCheck(PluginCall call) {
        BusyCheckReceiver.cancel(getContext());
        call.resolve();
    }

    // Opens the system share sheet for the given assets, either as their own content uris or
    // packed into a single zip file.
    @PluginMethod
    public void shareItems(PluginCall call) {
        JSArray ids = call.getArray("ids", new JSArray());
        // Boolean.TRUE.equals turns a null result from getBoolean into false.
        boolean zip = Boolean.TRUE.equals(call.getBoolean("zip", false));

        List<String> list = new ArrayList<>();
        try {
            for (int i = 0; i < ids.length(); i++) list.add(ids.getString(i));
        } catch (Exception e) {
            call.reject("Bad ids");
            return;
        }
        // An empty id list is rejected before any background work starts.
        if (list.isEmpty()) { call.reject("Nothing to share"); return; }

        getBridge().execute(() -> {
            try {
                ArrayList<Uri> uris = new ArrayList<>();
                String type;

                File shareDir = new File(getContext().getCacheDir(), "share");
                // Share files older than an hour are removed before a new share is written, so the
                // share folder does not keep growing.
                cleanOldShares(shareDir);

                if (zip) {
                    shareDir.mkdirs();
                    // The zip name is fixed, so each zip share overwrites the previous file.
                    File out = new File(shareDir, "Swipe Clean photos.zip");
                    writeZip(list, out);
                    // The zip lives in the private cache, so it is exposed through the app's
                    // FileProvider authority instead of a file uri.
                    uris.add(FileProvider.getUriForFile(getContext(),
                        getContext().getPackageName() + ".fileprovider", out));
                    type = "application/zip";
                } else {
                    boolean anyVideo = false, anyImage = false;
                    for (String id : list) {
                        uris.add(uriFor(id));
                        if (isVideo(id)) anyVideo = true; else anyImage = true;
                    }
                    type = (anyVideo && anyImage) ? "*/*" :
                        anyVideo ? "video/*" : "image/*";
                }

                // A single uri uses ACTION_SEND with a single stream extra; more use
                // ACTION_SEND_MULTIPLE with a list.
                String action = uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE;
                Intent send = new Intent(action);
                send.setType(type);
                if (uris.size() == 1) {
                    send.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                // Every uri is also placed in the ClipData because FLAG_GRANT_READ_URI_PERMISSION
                // covers uris in the intent's data and ClipData, not those only in extras.
                ClipData clip = ClipData.newRawUri("", uris.get(0));
                for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
                send.setClipData(clip);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooser = Intent.createChooser(send, null);
                // The chooser has to start on the UI thread; the call resolves as soon as it is
                // launched, not when the user picks a target or finishes sharing.
                getActivity().runOnUiThread(() -> {
                    getActivity().startActivity(chooser);
                    JSObject ret = new JSObject();
                    ret.put("completed", true);
                    call.resolve(ret);
                });
            } catch (Exception e) {
                call.reject("Could not share", e);
            }
        });
    }

    // Returns the provider's DISPLAY_NAME, or fallback when the row, the column value or the query
    // is missing.
    private String displayName(Uri uri, String fallback) {
        try (Cursor c = getContext().getContentResolver().query(uri,
            new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception ignored) {}
        return fallback;
    }

    // Writes each asset's bytes into one zip under a single folder, giving each entry a unique
    // name.
    private void writeZip(List<String> ids, File out) throws Exception {
        Set<String> taken = new HashSet<>();
        try (ZipOutputStream zos = new ZipOutputStream(
            new java.io.BufferedOutputStream(new FileOutputStream(out)))) {
            // Level 0 means the bytes are copied into the entries without any compression work.
            zos.setLevel(Deflater.NO_COMPRESSION);
            byte[] buf = new byte[65536];
            for (String id : ids) {
                Uri uri = uriFor(id);
                // Without a display name the entry falls back to the id with ".mp4" for videos or
                // ".jpg" for images.
                String name = displayName(uri, id + (isVideo(id) ? ".mp4" : ".jpg"));
                // Give repeated names a " (n)" suffix
                String base = name, ext = "";
                int dot = name.lastIndexOf('.');
                // dot > 0 keeps a name such as ".hidden" whole as its base with no extension.
                if (dot > 0) { base = name.substring(0, dot); ext = name.substring(dot); }
                // Names are compared lowercased; a second "IMG.jpg" becomes "IMG (2).jpg" and a
                // third "IMG (3).jpg", and "img.JPG" also clashes with "IMG.jpg".
                int n = 2;
                while (taken.contains(name.toLowerCase())) name = base + " (" + (n++) + ")" + ext;
                taken.add(name.toLowerCase());

                try (InputStream in = new java.io.BufferedInputStream(
                    getContext().getContentResolver().openInputStream(uri))) {
                    // The entry is opened only after the input stream opens, so an unreadable
                    // asset fails the whole zip before its entry is written.
                    zos.putNextEntry(new ZipEntry("Swipe Clean photos/" + name));
                    int r;
                    while ((r = in.read(buf)) > 0) zos.write(buf, 0, r);
                    zos.closeEntry();
                }
            }
        }
    }

    // Compares each file's modification time with now against 3600000 ms; a missing folder returns
    // at once.
    private static void cleanOldShares(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Drop share files older than an hour
            if (System.currentTimeMillis() - f.lastModified() > 3600_000) f.delete();
        }
    }

    // Binary similarity index, keyed by asset id
    private static final Map<String, long[]> prints = new HashMap<>();

    // Lives in the files directory rather than the cache, so the index survives cache clearing.
    private File indexFile() {
        return new File(getContext().getFilesDir(), "similarity-index.bin");
    }

    // Both flags are static and outlive one plugin instance; indexLoaded is changed under the
    // prints lock, indexing under the indexWaiters lock.
    private static boolean indexLoaded = false, indexing = false;

    // The file holds an int count, then for each entry a UTF id and seven longs, the same layout
    // saveIndex writes.
    private void loadIndex() {
        synchronized (prints) {
            if (indexLoaded) return;
            // The flag is set before reading, so a corrupt or short file is not read again;
            // entries read before the failure stay in the map.
            indexLoaded = true;
            File f = indexFile();
            if (!f.exists()) return;
            try (DataInputStream in = new DataInputStream(
                new java.io.BufferedInputStream(new FileInputStream(f)))) {
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    String id = in.readUTF();
                    long[] v = new long[7];
                    for (int k = 0; k < 7; k++) v[k] = in.readLong();
                    prints.put(id, v);
                }
            } catch (Exception ignored) {}
        }
    }

    // Rewrites the whole file from the map under the same lock that guards it; write errors are
    // swallowed and the previous file may be left truncated.
    private void saveIndex() {
        synchronized (prints) {
            try (DataOutputStream out = new DataOutputStream(
                new java.io.BufferedOutputStream(new FileOutputStream(indexFile())))) {
                out.writeInt(prints.size());
                for (Map.Entry<String, long[]> e : prints.entrySet()) {
                    out.writeUTF(e.getKey());
                    for (long x : e.getValue()) out.writeLong(x);
                }
            } catch (Exception ignored) {}
        }
    }

    // Builds the seven-long fingerprint that distance compares, or null when the asset cannot be
    // decoded.
    private long[] fingerprint(String id) {
        try {
            // v[0]: 64-bit difference hash of luminance;
            // v[1..6]: 4x4 RGB bytes packed eight to a long
            Bitmap small = load(id, 96);
            if (small == null) return null;
            // Nine columns give eight left-right pairs per row, so eight rows produce exactly 64
            // comparison bits.
            Bitmap g = Bitmap.createScaledBitmap(small, 9, 8, true);
            long hash = 0;
            int k = 0, b = 0;
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    // Bit k, which equals y * 8 + x, is set when a pixel is brighter than its
                    // right neighbour.
                    if (lum(g.getPixel(x, y)) > lum(g.getPixel(x + 1, y))) hash |= 1L << k;
                    k++;
                }
            }
            // Sixteen pixels with three channels give 48 colour bytes, stored eight per long in
            // v[1] to v[6].
            Bitmap c = Bitmap.createScaledBitmap(small, 4, 4, true);
            long[] v = new long[7];
            v[0] = hash;
            for (int y = 0; y < 4; y++) {
                for (int x = 0; x < 4; x++) {
                    int[] rgb = {
                        Color.red(c.getPixel(x, y)),
                        Color.green(c.getPixel(x, y)),
                        Color.blue(c.getPixel(x, y))
                    };
                    // Byte b goes into v[1 + b / 8] at shift (b % 8) * 8; b = 10, the green of
                    // pixel 3, lands in v[2] at bits 16 to 23.
                    for (int ch : rgb) { v[1 + b / 8] |= (long)(ch & 0xff) << ((b % 8) * 8); b++; }
                }
            }
            return v;
        } catch (Exception e) {
            // Any decode or scaling error returns null, and callers then leave the id out of the
            // index.
            return null;
        }
    }

    // Integer luminance with 299/587/114 weights per thousand; pure white gives 255 and pure red
    // (255*299)/1000 = 76.
    private static int lum(int p) {
        return (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
    }

    /** Distance between two fingerprints, lower = more alike. */
    private static double distance(long[] a, long[] b) {
        // lum is the fraction of differing hash bits; 16 differing bits give 0.25, which adds 0.15
        // after weighting.
        double lum = Long.bitCount(a[0] ^ b[0]) / 64.0;
        double col = 0;
        // Unpacks each of the 48 colour bytes with the same index arithmetic fingerprint used to
        // pack them.
        for (int i = 0; i < 48; i++) {
            int x = (int)((a[1 + i / 8] >>> ((i % 8) * 8)) & 0xff);
            int y = (int)((b[1 + i / 8] >>> ((i % 8) * 8)) & 0xff);
            col += (double)(x - y) * (x - y);
        }
        // Root-mean-square channel difference scaled to 0..1, so the total lies between 0 and 1.4.
        col = Math.sqrt(col / 48.0) / 255.0;
        // Colour is weighted above the luminance hash
        return 0.6 * lum + 0.8 * col;
    }

    // Images come first, then videos, each newest-added first; findDuplicates relies on this order
    // for its neighbour window.
    private List<String> allIds() {
        List<String> ids = new ArrayList<>();
        String[] col = {MediaStore.MediaColumns._ID};
        try (Cursor c = getContext().getContentResolver().query(IMAGES, col, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (c != null) while (c.moveToNext()) ids.add(String.valueOf(c.getLong(0)));
        }
        try (Cursor c = getContext().getContentResolver().query(VIDEOS, col, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (c != null) while (c.moveToNext()) ids.add("v" + c.getLong(0));
        }
        return ids;
    }

    // Every caller joins one shared indexing run and all of them are resolved with the same status
    // when it ends.
    @PluginMethod
    public void indexLibrary(PluginCall call) {
        // The first caller starts the thread; later callers only queue while indexing is true.
        synchronized (indexWaiters) {
            indexWaiters.add(call);
            if (indexing) return; // attach to the job already running
            indexing = true;
        }
        // A dedicated named thread is used, so a long run does not occupy the bridge executor.
        new Thread(() -> {
            try {
                loadIndex();
                loadFaces();
                List<String> ids = allIds();
                // Forget anything deleted since the last run
                Set<String> live = new HashSet<>(ids);
                // Entries for assets that no longer exist are dropped from both maps before new
                // work starts.
                synchronized (prints) { prints.keySet().retainAll(live); }
                synchronized (faces) {
                    faces.keySet().retainAll(live);
                    faceDone.retainAll(live);
                }
                int total = ids.size(), done = 0;
                // Fingerprinting skips ids already in the map, and face analysis skips ids already
                // marked done, so a rerun only processes new assets.
                for (String id : ids) {
                    boolean have;
                    synchronized (prints) { have = prints.containsKey(id); }
                    if (!have) {
                        long[] v = fingerprint(id);
                        if (v != null) synchronized (prints) { prints.put(id, v); }
                    }
                    // Face analysis covers images only; videos are never put in faceDone.
                    if (!isVideo(id)) {
                        synchronized (faces) { have = faceDone.contains(id); }
                        if (!have) analyzeFaces(id);
                    }
                    // Progress is sent every 25 items and both files are saved every 500, so a
                    // killed run keeps most of its work.
                    if (++done % 25 == 0) progress(done, total);
                    if (done % 500 == 0) { saveIndex(); saveFaces(); }
                }
                saveIndex();
                saveFaces();
                progress(total, total);
                List<PluginCall> waiters;
                synchronized (indexWaiters) {
                    indexing = false;
                    waiters = new ArrayList<>(indexWaiters);
                    indexWaiters.clear();
                }
                // statusObj runs after indexing is cleared, so waiters see running false.
                JSObject st = statusObj(total);
                for (PluginCall w : waiters) w.resolve(st);
            } catch (Exception e) {
                List<PluginCall> waiters;
                synchronized (indexWaiters) {
                    indexing = false;
                    waiters = new ArrayList<>(indexWaiters);
                    indexWaiters.clear();
                }
                for (PluginCall w : waiters) w.reject("Could not index the library", e);
            }
        }, "swipeclean-index").start();
    }

    // Sends an "indexProgress" event with done and total to JS listeners.
    private void progress(int done, int total) {
        JSObject p = new JSObject();
        p.put("done", done);
        p.put("total", total);
        notifyListeners("indexProgress", p);
    }

    // indexed is the smaller of the fingerprint count and face-complete images plus all videos;
    // with 100 items, 80 images, 100 prints and 60 done faces it reports min(100, 60 + 20) = 80.
    private JSObject statusObj(int total) {
        JSObject st = new JSObject();
        loadFaces();
        int nFaces = 0;
        synchronized (faces) {
            for (List<float[]> rows : faces.values()) nFaces += rows.size();
        }
        // Face analysis doesn't apply to videos, so they count as done for
        // the faces pass
        int images = 0;
        // Lists the library again to count images, so the figure reflects the current library and
        // not the last indexing run.
        for (String id : allIds()) if (!isVideo(id)) images++;
        int indexed;
        synchronized (prints) { indexed = prints.size(); }
        synchronized (faces) { indexed = Math.min(indexed, faceDone.size() + (total - images)); }
        st.put("indexed", Math.min(indexed, total));
        st.put("total", total);
        st.put("faces", nFaces);
        st.put("running", indexing);
        return st;
    }

    // Calls queued on the running index job; guarded by its own monitor, which also protects the
    // indexing flag.
    private static final List<PluginCall> indexWaiters = new ArrayList<>();

    // Returns the current status without starting any indexing; statusObj loads the face data
    // itself.
    @PluginMethod
    public void indexStatus(PluginCall call) {
        getBridge().execute(() -> {
            loadIndex();
            call.resolve(statusObj(allIds().size()));
        });
    }

    // Returns up to limit fingerprinted assets ordered by distance from the given one, 80 by
    // default.
    @PluginMethod
    public void findSimilar(PluginCall call) {
        String id = call.getString("id");
        int limit = call.getInt("limit", 80);
        if (id == null) { call.reject("id is required"); return; }
        getBridge().execute(() -> {
            loadIndex();
            long[] q;
            synchronized (prints) { q = prints.get(id); }
            // An id missing from the index is fingerprinted on demand and kept in memory; it
            // reaches the file only at the next saveIndex.
            if (q == null) {
                q = fingerprint(id);
                if (q != null) synchronized (prints) { prints.put(id, q); }
            }
            JSArray matches = new JSArray();
            if (q != null) {
                List<Object[]> all = new ArrayList<>();
                synchronized (prints) {
                    for (Map.Entry<String, long[]> e : prints.entrySet()) {
                        // The query asset itself is never returned as its own match.
                        if (e.getKey().equals(id)) continue;
                        all.add(new Object[]{ e.getKey(), distance(q, e.getValue()) });
                    }
                }
                // Ascending order puts the most alike first; "d" is the raw distance value.
                all.sort((a, b) -> Double.compare((Double) a[1], (Double) b[1]));
                for (int i = 0; i < Math.min(limit, all.size()); i++) {
                    JSObject m = new JSObject();
                    m.put("id", all.get(i)[0]);
                    m.put("d", all.get(i)[1]);
                    matches.put(m);
                }
            }
            JSObject ret = new JSObject();
            ret.put("matches", matches);
            call.resolve(ret);
        });
    }

    // Groups near-identical assets whose distance is at most maxDistance, 0.20 by default, and
    // orders each group best copy first.
    @PluginMethod
    public void findDuplicates(PluginCall call) {
        double maxD = call.getDouble("maxDistance", 0.20);
        getBridge().execute(() -> {
            loadIndex();
            // Only compare within a small window of date-ranked neighbours —
            // O(n) instead of O(n²)
            List<String> ordered = new ArrayList<>();
            Map<String, long[]> snap;
            // Works on a copy so indexing can keep writing to the live map during the scan.
            synchronized (prints) { snap = new HashMap<>(prints); }
            // ordered follows allIds, images then videos, newest first, and keeps only ids that
            // have a fingerprint.
            for (String id : allIds()) if (snap.containsKey(id)) ordered.add(id);

            // parent is a union-find forest over positions in ordered, with each item starting as
            // its own root.
            int n = ordered.size(), window = 40;
            int[] parent = new int[n];
            for (int i = 0; i < n; i++) parent[i] = i;
            for (int i = 0; i < n; i++) {
                long[] a = snap.get(ordered.get(i));
                // j runs from i + 1 to i + 39, so each item is compared with at most 39 following
                // items.
                for (int j = i + 1; j < Math.min(n, i + window); j++) {
                    // Photos and videos are never duplicates of each other
                    if (isVideo(ordered.get(i)) != isVideo(ordered.get(j))) continue;
                    if (distance(a, snap.get(ordered.get(j))) <= maxD) {
                        // Joins the two sets; chains reach past the window, so 0 near 30 and 30
                        // near 60 put 0 and 60 in one group.
                        parent[root(parent, j)] = root(parent, i);
                    }
                }
            }
            // Items are collected by root, so each group is one connected set of close matches.
            Map<Integer, List<String>> groups = new HashMap<>();
            for (int i = 0; i < n; i++) {
                groups.computeIfAbsent(root(parent, i), k -> new ArrayList<>())
                    .add(ordered.get(i));
            }
            JSArray out = new JSArray();
            for (List<String> g : groups.values()) {
                // Single items are not duplicates and are left out of the result.
                if (g.size() < 2) continue;
                // Best first: resolution ties break on size, largest wins
                g.sort((x, y) -> {
                    // meta runs a provider query on each comparison; more pixels come first and
                    // equal pixel counts fall back to more bytes.
                    long[] mx = meta(x), my = meta(y);
                    if (mx[0] != my[0]) return Long.compare(my[0], mx[0]);
                    return Long.compare(my[1], mx[1]);
                });
                JSObject o = new JSObject();
                o.put("ids", new JSArray(g));
                out.put(o);
            }
            JSObject ret = new JSObject();
            ret.put("groups", out);
            call.resolve(ret);
        });
    }

    // Follows parent links to the root, pointing each visited node at its grandparent on the way
    // to shorten later lookups.
    private static int root(int[] p, int x) {
        while (p[x] != x) { p[x] = p[p[x]]; x = p[x]; }
        return x;
    }

    // Reads width, height and size in a single query; any failure gives {0, 0}, which sorts such
    // an asset last.
    private long[] meta(String id) {
        // [pixels, bytes] — used to pick the copy worth keeping
        try (Cursor c = getContext().getContentResolver().query(uriFor(id),
            new String[]{MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.SIZE}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                // The long cast happens before multiplying, so sizes like 50000 by 50000 do not
                // overflow int.
                return new long[]{ (long) c.getInt(0) * c.getInt(1), c.getLong(2) };
            }
        } catch (Exception ignored) {}
        return new long[]{ 0, 0 };
    }

    // ====== People: on-device faces ======
    private FaceEngine faceEngine;
    // Instance flag that stops repeated engine construction once it has failed in this plugin
    // instance.
    private boolean faceEngineFailed = false;
    // Static like the maps it guards, and read and set only under the faces lock.
    private static boolean facesLoaded = false;
    // Maps an image id to one row per detected face: x, y, w, h, then the embedding values.
    private static final Map<String, List<float[]>> faces = new HashMap<>();
    // Every image gets analysed exactly once, whether or not it had a face
    private static final Set<String> faceDone = new HashSet<>();

    // Face crops live in the cache as id_k.jpg, with k matching the row index in faces.
    private File faceDir() {
        File d = new File(getContext().getCacheDir(), "faces");
        d.mkdirs();
        return d;
    }

    // Files directory, like the similarity index, so results survive cache clearing.
    private File facesFile() {
        return new File(getContext().getFilesDir(), "faces-v2.bin");
    }

    // Detects faces in one image, stores their boxes and embeddings, saves a crop for each and
    // marks the image done.
    private void analyzeFaces(String id) {
        try {
            // The engine is built on first use by the indexing thread.
            if (faceEngine == null && !faceEngineFailed) {
                try { faceEngine = new FaceEngine(getContext()); }
                catch (Throwable t) {
                    // Remember the failure so it isn't retried per photo
                    faceEngineFailed = true;
                    android.util.Log.e(FaceEngine.TAG, "Face models failed to load", t);
                }
            }
            // With no engine no state is changed, so the image is not marked done.
            if (faceEngine == null) return;
            // Box coordinates are in the space of this 1024 px render, which is also what the
            // crops are cut from.
            Bitmap bmp = load(id, 1024);
            if (bmp == null) return;
            // The copy ensures FaceEngine.analyze always receives an ARGB_8888 bitmap.
            if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
                bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
            }
            List<FaceEngine.Face> found = faceEngine.analyze(bmp);
            List<float[]> rows = new ArrayList<>();
            int k = 0;
            for (FaceEngine.Face f : found) {
                // The first four slots hold the box, so getPeople reads embeddings from offset 4.
                float[] row = new float[4 + f.embedding.length];
                row[0] = f.x; row[1] = f.y; row[2] = f.w; row[3] = f.h;
                System.arraycopy(f.embedding, 0, row, 4, f.embedding.length);
                rows.add(row);
                // k increments per face, so crop file names line up with row indices.
                saveFaceThumb(bmp, f, id + "_" + (k++) + ".jpg");
            }
            // Rows and the done mark are set together under the same lock that saveFaces and
            // loadFaces use.
            synchronized (faces) {
                faces.put(id, rows);
                faceDone.add(id);
            }
        } catch (Throwable t) {
            // Errors as well as exceptions mark the photo done and move on
            android.util.Log.w(FaceEngine.TAG, "faces failed for " + id, t);
            synchronized (faces) { faceDone.add(id); }
        }
    }

    // Cuts a square 1.35 times the larger box side around the face centre; a 100 px box at (100,
    // 100) centres on 150, giving side 135 starting at 82.
    private void saveFaceThumb(Bitmap bmp, FaceEngine.Face f, String name) {
        try {
            float side = Math.max(f.w, f.h) * 1.35f;
            float cx = f.x + f.w / 2f, cy = f.y + f.h / 2f;
            int x = (int) Math.max(0, cx - side / 2);
            int y = (int) Math.max(0, cy - side / 2);
            // The square is clamped at the left and top and shrunk at the right and bottom, so
            // near edges the crop is off-centre or smaller.
            int s = (int) Math.min(side, Math.min(bmp.getWidth() - x, bmp.getHeight() - y));
            // Crops under 8 px are not saved, so getPeople may point at a crop file that does not
            // exist.
            if (s < 8) return;
            Bitmap crop = Bitmap.createScaledBitmap(
                Bitmap.createBitmap(bmp, x, y, s, s), 120, 120, true);
            // Every crop is scaled to 120 by 120 and saved as JPEG quality 80.
            try (FileOutputStream out = new FileOutputStream(new File(faceDir(), name))) {
                crop.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        } catch (Exception ignored) {}
    }

    // Layout: an int id count, then per id a UTF id, an int row count, and for each row an int
    // length followed by that many floats.
    private void loadFaces() {
        synchronized (faces) {
            if (facesLoaded) return;
            facesLoaded = true;
            File f = facesFile();
            if (!f.exists()) return;
            try (DataInputStream in = new DataInputStream(
                new java.io.BufferedInputStream(new FileInputStream(f)))) {
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    String id = in.readUTF();
                    int m = in.readInt();
                    List<float[]> rows = new ArrayList<>();
                    for (int j = 0; j < m; j++) {
                        float[] row = new float[in.readInt()];
                        for (int k = 0; k < row.length; k++) row[k] = in.readFloat();
                        rows.add(row);
                    }
                    faces.put(id, rows);
                    // Every stored id is marked done, including those with zero rows.
                    faceDone.add(id);
                }
            } catch (Exception ignored) {}
        }
    }

    // Writes one record per done id, not per faces entry, so images with no faces are saved with
    // zero rows and not rescanned.
    private void saveFaces() {
        synchronized (faces) {
            try (DataOutputStream out = new DataOutputStream(
                new java.io.BufferedOutputStream(new FileOutputStream(facesFile())))) {
                // Persist completion, not just finds — a photo with no faces
                // must not be rescanned on every run
                out.writeInt(faceDone.size());
                for (String id : faceDone) {
                    List<float[]> rows = faces.containsKey(id) ? faces.get(id) : new ArrayList<>();
                    out.writeUTF(id);
                    out.writeInt(rows.size());
                    for (float[] row : rows) {
                        out.writeInt(row.length);
                        for (float x : row) out.writeFloat(x);
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    // Clusters stored face embeddings into people and returns, for up to 40 of them, the photo ids
    // and a thumbnail crop.
    @PluginMethod
    public void getPeople(PluginCall call) {
        // Strictness raises the cosine-similarity bar a face must clear to
        // join an existing group.
        double strict = call.getDouble("strictness", 0.50);
        getBridge().execute(() -> {
            loadFaces();
            // strictness 0.5 gives a threshold of 0.38, 0 gives 0.22 and 1 gives 0.54.
            float minCos = (float)(0.32 * strict + 0.22);
            // Greedy leader clustering keyed on the centroid — a face joins a
            // person only when it matches *them*, not merely someone nearby
            List<float[]> sums = new ArrayList<>();   // unnormalised centroids
            // cents[g] is sums[g] divided by its length and is what each new face is compared
            // with.
            List<float[]> cents = new ArrayList<>();  // unit-length centroids
            // members[g] lists {photo id, face index} pairs in the order they joined.
            List<List<String[]>> members = new ArrayList<>(); // {id, faceIndex}
            Map<String, List<float[]>> snap;
            // The copy lets indexing continue while clustering runs.
            synchronized (faces) { snap = new HashMap<>(faces); }
            List<String> ids = new ArrayList<>(snap.keySet());
            // Sorting the ids makes the greedy result stable for the same data, since the first
            // faces seen seed the groups.
            Collections.sort(ids);
            for (String id : ids) {
                List<float[]> rows = snap.get(id);
                for (int k = 0; k < rows.size(); k++) {
                    float[] row = rows.get(k);
                    // Embedding length is taken from each row, after the four box values.
                    int dim = row.length - 4;
                    // -2 is below any possible cosine, so the first centroid always becomes the
                    // candidate.
                    int best = -1; float bestCos = -2f;
                    for (int g = 0; g < cents.size(); g++) {
                        float[] c = cents.get(g);
                        float dot = 0;
                        // Dot product of each unit-length centroid with the face's embedding
                        // values.
                        for (int i = 0; i < dim; i++) dot += c[i] * row[4 + i];
                        if (dot > bestCos) { bestCos = dot; best = g; }
                    }
                    // The face joins only the single best group and only if that score clears
                    // minCos; otherwise it starts a new group.
                    if (best >= 0 && bestCos >= minCos) {
                        float[] sum = sums.get(best), c = cents.get(best);
                        // The running sum is updated, then the centroid is recomputed as sum
                        // divided by its Euclidean length.
                        double n = 0;
                        for (int i = 0; i < dim; i++) {
                            sum[i] += row[4 + i];
                            n += sum[i] * sum[i];
                        }
                        n = Math.sqrt(n);
                        for (int i = 0; i < dim; i++) c[i] = (float)(sum[i] / n);
                        members.get(best).add(new String[]{ id, String.valueOf(k) });
                    } else {
                        // A new group keeps separate arrays for sum and centroid, so updating one
                        // does not overwrite the other.
                        float[] v = new float[dim];
                        System.arraycopy(row, 4, v, 0, dim);
                        sums.add(v.clone());
                        cents.add(v);
                        List<String[]> m = new ArrayList<>();
                        m.add(new String[]{ id, String.valueOf(k) });
                        members.add(m);
                    }
                }
            }
            // Groups spanning fewer than three photos are dropped as noise
            List<JSObject> people = new ArrayList<>();
            // Groups are measured in distinct photos; two faces from one photo in one group count
            // once.
            for (List<String[]> m : members) {
                Set<String> photoIds = new java.util.LinkedHashSet<>();
                for (String[] e : m) photoIds.add(e[0]);
                // Groups with fewer than three distinct photos are skipped.
                if (photoIds.size() < 3) continue;
                JSObject p = new JSObject();
                p.put("ids", new JSArray(photoIds));
                p.put("count", photoIds.size());
                // The thumbnail is the crop of the group's first member, the face that founded it.
                String[] rep = m.get(0);
                File thumb = new File(faceDir(), rep[0] + "_" + rep[1] + ".jpg");
                p.put("thumb", Uri.fromFile(thumb).toString());
                people.add(p);
            }
            // Largest groups first, and only the first 40 are returned.
            people.sort((a, b) -> Integer.compare(b.optInt("count"), a.optInt("count")));
            JSArray out = new JSArray();
            for (int i = 0; i < Math.min(40, people.size()); i++) out.put(people.get(i));
            JSObject ret = new JSObject();
            ret.put("people", out);
            call.resolve(ret);
        });
    }

    // Browses the local network for computers advertising the service, then resolves each found
    // service one at a time into name, host, port and fingerprint.
    @PluginMethod
    public void discoverComputers(PluginCall call) {
        android.net.nsd.NsdManager nsd =
            (android.net.nsd.NsdManager) getContext().getSystemService(Context.NSD_SERVICE);
        List<android.net.nsd.NsdServiceInfo> found =
            Collections.synchronizedList(new ArrayList<>());
        android.net.nsd.NsdManager.DiscoveryListener listener =
            new android.net.nsd.NsdManager.DiscoveryListener() {
                public void onDiscoveryStarted(String s) {}
                public void onDiscoveryStopped(String s) {}
                public void onStartDiscoveryFailed(String s, int e) {}
                public void onStopDiscoveryFailed(String s, int e) {}
                public void onServiceLost(android.net.nsd.NsdServiceInfo i) {}
                public void onServiceFound(android.net.nsd.NsdServiceInfo info) { found.add(info); }
            };
        // Discovery runs for a fixed three seconds; anything found later is not included.
        nsd.discoverServices("_swipeclean._tcp", android.net.nsd.NsdManager.PROTOCOL_DNS_SD, listener);
        // The waiting happens on a separate thread so neither the sleep nor the resolves block the
        // caller.
        new Thread(() -> {
            try { Thread.sleep(3000); } catch (InterruptedException ignored) {}
            try { nsd.stopServiceDiscovery(listener); } catch (Exception ignored) {}
            JSArray out = new JSArray();
            // A copy is iterated because discovery callbacks may still add to the list.
            for (android.net.nsd.NsdServiceInfo info : new ArrayList<>(found)) {
                // A fresh listener for every resolve
                final android.net.nsd.NsdServiceInfo[] resolved = new android.net.nsd.NsdServiceInfo[1];
                // Each resolve gets its own lock and result slot, so one timed-out resolve cannot
                // feed another.
                Object lock = new Object();
                nsd.resolveService(info, new android.net.nsd.NsdManager.ResolveListener() {
                    public void onResolveFailed(android.net.nsd.NsdServiceInfo i, int e) {
                        synchronized (lock) { lock.notify(); }
                    }
                    public void onServiceResolved(android.net.nsd.NsdServiceInfo i) {
                        resolved[0] = i;
                        synchronized (lock) { lock.notify(); }
                    }
                });
                synchronized (lock) {
                    // Waits up to 4000 ms; on timeout or failure resolved stays null and the
                    // service is skipped.
                    try { lock.wait(4000); } catch (InterruptedException ignored) {}
                }
                if (resolved[0] == null || resolved[0].getHost() == null) continue;
                JSObject c = new JSObject();
                c.put("name", resolved[0].getServiceName());
                c.put("host", resolved[0].getHost().getHostAddress());
                c.put("port", resolved[0].getPort());
                // The "fp" TXT attribute is decoded as UTF-8; if it is absent the computer is
                // listed with an empty fingerprint.
                byte[] fp = resolved[0].getAttributes().get("fp") instanceof byte[]
                    ? (byte[]) resolved[0].getAttributes().get("fp") : null;
                c.put("fp", fp == null ? "" : new String(fp, java.nio.charset.StandardCharsets.UTF_8));
                out.put(c);
            }
            JSObject ret = new JSObject();
            ret.put("computers", out);
            call.resolve(ret);
        }).start();
    }

    // Static map from asset id to its hex SHA-256, kept for the life of the process.
    private static final Map<String, String> hashCache = new HashMap<>();

    // Hashes each asset's full contents, returning hashes for readable ids and listing the rest as
    // missing.
    @PluginMethod
    public void hashItems(PluginCall call) {
        JSArray arr = call.getArray("ids");
        getBridge().execute(() -> {
            JSObject hashes = new JSObject();
            JSArray missing = new JSArray();
            try {
                // toList throws on malformed input, which the outer catch turns into a rejection.
                List<String> ids = arr.toList();
                for (int i = 0; i < ids.size(); i++) {
                    String id = ids.get(i);
                    String h;
                    synchronized (hashCache) { h = hashCache.get(id); }
                    if (h == null) {
                        try (InputStream in =
                                getContext().getContentResolver().openInputStream(uriFor(id))) {
                            MessageDigest md = MessageDigest.getInstance("SHA-256");
                            byte[] b = new byte[65536];
                            int r;
                            while ((r = in.read(b)) > 0) md.update(b, 0, r);
                            StringBuilder sb = new StringBuilder();
                            // Each digest byte becomes two lowercase hex digits, giving 64
                            // characters.
                            for (byte x : md.digest()) sb.append(String.format("%02x", x));
                            h = sb.toString();
                            synchronized (hashCache) { hashCache.put(id, h); }
                        } catch (Exception e) {
                            h = null;  // unreadable files are reported as missing
                        }
                    }
                    // Failures are not cached, so a missing id is retried on the next call.
                    if (h != null) hashes.put(id, h); else missing.put(id);
                    JSObject prog = new JSObject();
                    prog.put("done", i + 1);
                    prog.put("total", ids.size());
                    // One event per id with a 1-based done count; this is not throttled.
                    notifyListeners("hashProgress", prog);
                }
            } catch (Exception e) {
                call.reject("Could not read files", e);
                return;
            }
            JSObject ret = new JSObject();
            ret.put("hashes", hashes);
            ret.put("missing", missing);
            call.resolve(ret);
        });
    }

    // Sends one HTTPS request to a paired computer and returns its status and body, or streams a
    // 200 response to a cache file when saveExt is set.
    @PluginMethod
    public void computerRequest(PluginCall call) {
        String host = call.getString("host");
        String path = call.getString("path");
        if (host == null || path == null) { call.reject("host and path are required"); return; }
        // Port defaults to 8787 and timeout to 30 seconds, which becomes 30000 ms for the read
        // timeout.
        int port = call.getInt("port", 8787);
        // Lowercased so it compares equal to the lowercase hex fingerprint computed below.
        String pin = call.getString("pin", "").toLowerCase();
        String method = call.getString("method", "GET");
        String token = call.getString("token", "");
        boolean binary = Boolean.TRUE.equals(call.getBoolean("binary", false));
        JSObject body = call.getObject("body", null);
        int timeoutMs = (int)(call.getDouble("timeout", 30.0) * 1000);
        String saveExt = call.getString("saveExt", null);
        String progressId = call.getString("progressId", null);
        new Thread(() -> {
            String h = host; // literal IPv6 needs brackets
            // Single-element arrays let the trust manager write values the outer code reads
            // afterwards.
            final String[] seen = {""};
            final boolean[] mismatch = {false};
            try {
                // Fingerprints the leaf certificate only, chain[0], as lowercase SHA-256 hex, and
                // rejects it when a pin is set and differs.
                TrustManager tm = new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] c, String a) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                    public void checkServerTrusted(X509Certificate[] chain, String a)
                            throws CertificateException {
                        try {
                            byte[] sha = MessageDigest.getInstance("SHA-256")
                                .digest(chain[0].getEncoded());
                            StringBuilder sb = new StringBuilder();
                            for (byte b : sha) sb.append(String.format("%02x", b));
                            seen[0] = sb.toString();
                        } catch (Exception e) { throw new CertificateException(e); }
                        // Without a pin (not yet paired) any certificate is
                        // accepted and its fingerprint is reported back
                        if (!pin.isEmpty() && !pin.equals(seen[0])) {
                            // The flag lets the catch below tell a pin failure from network
                            // errors, since both surface as exceptions.
                            mismatch[0] = true;
                            throw new CertificateException("pin mismatch");
                        }
                    }
                };
                javax.net.ssl.SSLContext ctx = javax.net.ssl.SSLContext.getInstance("TLS");
                // The context uses only this trust manager and no client keys.
                ctx.init(null, new TrustManager[]{ tm }, null);
                // A host containing colons is wrapped in brackets as URL syntax needs for IPv6
                // literals.
                if (host.contains(":")) h = "[" + host + "]";
                java.net.URL url = new java.net.URL("https://" + h + ":" + port + path);
                HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                con.setSSLSocketFactory(ctx.getSocketFactory());
                // Host names are not checked; the fingerprint comparison is the only certificate
                // check.
                con.setHostnameVerifier((x, sess) -> true);  // self-signed; the pin is the trust
                // Connecting has a fixed 8 s limit, separate from the caller's read timeout.
                con.setConnectTimeout(8000);
                con.setReadTimeout(timeoutMs);
                con.setRequestMethod(method);
                if (!token.isEmpty())
                    con.setRequestProperty("Authorization", "Bearer " + token);
                // A JSON body is sent UTF-8 encoded; setDoOutput must come before getOutputStream.
                if (body != null) {
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.getOutputStream().write(body.toString().getBytes(
                        java.nio.charset.StandardCharsets.UTF_8));
                }
                // getResponseCode sends the request and performs the handshake, so a pin mismatch
                // throws here.
                int status = con.getResponseCode();
                // In download mode the response never goes through JS; only a file uri comes back.
                if (saveExt != null) {
                    // Stream straight into pcfiles/ without ever holding the
                    // file in the JS heap
                    File dir = new File(getContext().getCacheDir(), "pcfiles");
                    dir.mkdirs();
                    // A random UUID name with the given extension, "bin" when the extension is
                    // empty.
                    File dest = new File(dir, java.util.UUID.randomUUID() + "."
                        + (saveExt.isEmpty() ? "bin" : saveExt));
                    JSObject ret = new JSObject();
                    ret.put("status", status);
                    if (status == 200) {
                        // Content length is -1 when the server omits it; then no progress events
                        // are sent.
                        long total = con.getContentLengthLong();
                        long done = 0, last = 0;
                        boolean cancelled = false;
                        // Registering the id lets cancelDownload set its flag; ids are only known
                        // while the download loop runs.
                        if (progressId != null) downloads.put(progressId, false);
                        // Written to a .part file first, renamed when complete
                        File part = new File(dir, dest.getName() + ".part");
                        try (InputStream in = con.getInputStream();
                             FileOutputStream out = new FileOutputStream(part)) {
                            byte[] b = new byte[65536];
                            int r;
                            while ((r = in.read(b)) > 0) {
                                out.write(b, 0, r);
                                done += r;
                                if (progressId == null) continue;
                                // The flag is checked after each chunk is written, so cancellation
                                // stops within one 64 KiB read.
                                if (Boolean.TRUE.equals(downloads.get(progressId))) {
                                    cancelled = true;
                                    break;
                                }
                                // Progress events cross the JS bridge: throttle
                                long now = System.currentTimeMillis();
                                // At most one event per 250 ms; 32768 of 131072 bytes reports
                                // 0.25.
                                if (total > 0 && now - last > 250) {
                                    last = now;
                                    JSObject ev = new JSObject();
                                    ev.put("id", progressId);
                                    ev.put("fraction", (double) done / total);
                                    notifyListeners("pcProgress", ev);
                                }
                            }
                        } finally {
                            // The id is removed even on error, so the map does not keep stale
                            // entries.
                            if (progressId != null) downloads.remove(progressId);
                        }
                        // A cancel and a failed rename are reported the same way: the part file is
                        // deleted and status is 0 with cancelled true.
                        if (cancelled || !part.renameTo(dest)) {
                            part.delete();
                            con.disconnect();
                            ret.put("status", 0);
                            ret.put("cancelled", true);
                            call.resolve(ret);
                            return;
                        }
                        ret.put("path", Uri.fromFile(dest).toString());
                    } else {
                        // A non-200 response in download mode returns only the status; its body is
                        // not read.
                        con.disconnect();
                    }
                    call.resolve(ret);
                    return;
                }
                // Error responses come from the error stream, which can be null, leaving the body
                // empty.
                InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] b = new byte[65536]; int r;
                    while ((r = in.read(b)) > 0) buf.write(b, 0, r);
                    in.close();
                }
                JSObject ret = new JSObject();
                ret.put("status", status);
                // fp is the fingerprint seen during the handshake, which is how an unpaired caller
                // learns the value to pin.
                ret.put("fp", seen[0]);
                // binary responses go out as unwrapped base64 and all others as UTF-8 text.
                if (binary) ret.put("base64", Base64.encodeToString(
                    buf.toByteArray(), Base64.NO_WRAP));
                else ret.put("text", buf.toString("UTF-8"));
                call.resolve(ret);
            } catch (Exception e) {
                // Pin failures get a re-pair message; everything else reports the exception
                // message.
                call.reject(mismatch[0] ? "This computer's identity changed. Pair it again."
                    : "Couldn't reach the computer: " + e.getMessage());
            }
        }).start();
    }

    // Maps a download's progressId to its cancel flag; concurrent because cancelDownload runs on a
    // different thread from the download loop.
    private final java.util.concurrent.ConcurrentHashMap<String, Boolean> downloads =
        new java.util.concurrent.ConcurrentHashMap<>();

    // Only ids with a download in progress are flagged; unknown ids are ignored and the call
    // always resolves.
    @PluginMethod
    public void cancelDownload(PluginCall call) {
        String id = call.getString("id", "");
        if (downloads.containsKey(id)) downloads.put(id, true);
        call.resolve();
    }

    // Deletes downloaded files except those whose names match the file uris in keep.
    @PluginMethod
    public void removePcFiles(PluginCall call) {
        Set<String> keep = new HashSet<>();
        try {
            JSArray a = call.getArray("keep", new JSArray());
            for (int i = 0; i < a.length(); i++)
                keep.add(new File(Uri.parse(a.getString(i)).getPath()).getName());
        } catch (Exception ignored) {}
        File dir = new File(getContext().getCacheDir(), "pcfiles");
        File[] files = dir.listFiles();
        if (files != null) for (File f : files)
            if (!keep.contains(f.getName()) && !f.getName().endsWith(".part")) f.delete();
        call.resolve();
    }

    // Opens this app's system details screen, where the user can change permissions.
    @PluginMethod
    public void openSettings(PluginCall call) {
        Intent i = new Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", getContext().getPackageName(), null));
        // NEW_TASK lets startActivity succeed when getContext() is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    // Deletes depth-first, children before the folder itself; for plain files or missing paths
    // listFiles is null and only delete runs.
    private static void deleteDir(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteDir(k);
        f.delete();
    }
}
