/*
 * Builds the photos and videos that a test puts on the device. Each item is drawn as a bitmap,
 * written to a temp file in the app's files folder, and inserted through the content resolver into
 * the MediaStoreStub provider registered at MediaStore.AUTHORITY. The ids it returns are the ones
 * the page uses, and files maps each id to the file holding its bytes, so tests can compare sizes
 * and hashes. A photo's bytes are its picture's JPEG, while a video has its own bytes plus a
 * separate JPEG still for its thumbnail.
 */
package com.torteza.swipeclean;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.torteza.swipeclean.stubs.MediaStoreStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** The phone's photos and videos for a test, kept by the media store stand-in. */
final class Media {

    /**
     * Registering the provider as each Media is built sends the inserts below, and the app's later
     * media queries on MediaStore.AUTHORITY, to this provider, so media must be added before the
     * page reads them.
     */
    final MediaStoreStub store =
            Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    private final Context context = RuntimeEnvironment.getApplication();
    /** Each item's file, by id as the page sees it. */
    final Map<String, File> files = new HashMap<>();

    /** A solid picture with a square of another colour, standing in for its subject. */
    static Bitmap picture(int width, int height, int background, int subject, float left, float top, float side) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.drawColor(background);
        Paint paint = new Paint();
        paint.setColor(subject);
        canvas.drawRect(left, top, left + side, top + side, paint);
        return b;
    }

    static Bitmap plain(int colour) {
        // With side 0 the square is empty, so the 64×48 bitmap is one solid colour.
        return picture(64, 48, colour, colour, 0, 0, 0);
    }

    /** Adds a photo whose bytes are the picture as a JPEG; returns its id as the page sees it. */
    String photo(String name, String bucket, long takenMs, long addedSec, Bitmap picture) throws Exception {
        File file = file(picture);
        ContentValues v = row(name, bucket, addedSec, file, picture);
        v.put(MediaStore.MediaColumns.DATE_TAKEN, takenMs);
        // A photo's id is the plain number from the inserted uri; the provider draws ids from a
        // static counter, so they keep rising across tests in one run and never clash with a
        // video's.
        String id = String.valueOf(id(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
        files.put(id, file);
        return id;
    }

    /** Adds a video: its bytes, and the still that its thumbnail shows. */
    String video(String name, String bucket, long addedSec, long durationMs, byte[] bytes, Bitmap still)
            throws Exception {
        // The video's bytes are written as given, so its SIZE column is exactly their count, for
        // example 3 for three bytes.
        File file = File.createTempFile("media", ".mp4", context.getFilesDir());
        Files.write(file.toPath(), bytes);
        ContentValues v = row(name, bucket, addedSec, file, still);
        v.put(MediaStore.Video.Media.DURATION, durationMs);
        // The still is saved as its own JPEG whose path sits in the thumbnail column; the provider
        // opens that file, not the video bytes, when a sized thumbnail is asked for.
        v.put(MediaStoreStub.THUMBNAIL, file(still).getPath());
        // A video's id is the row id with a leading "v", the form the page uses; the content uri
        // that getVideo returns is built from the number after it.
        String id = "v" + id(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        files.put(id, file);
        return id;
    }

    private File file(Bitmap picture) throws Exception {
        File file = File.createTempFile("media", ".jpg", context.getFilesDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the solid colours close to their values, and the stream is closed
            // before returning so that row() reads the file's final length as SIZE.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    private static ContentValues row(String name, String bucket, long addedSec, File file, Bitmap picture) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.MediaColumns.DATA, file.getPath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, bucket);
        // DATE_ADDED is in seconds, whereas photo() puts DATE_TAKEN in milliseconds.
        v.put(MediaStore.MediaColumns.DATE_ADDED, addedSec);
        v.put(MediaStore.MediaColumns.WIDTH, picture.getWidth());
        v.put(MediaStore.MediaColumns.HEIGHT, picture.getHeight());
        v.put(MediaStore.MediaColumns.SIZE, file.length());
        return v;
    }

    private long id(Uri collection, ContentValues v) {
        return Long.parseLong(context.getContentResolver().insert(collection, v).getLastPathSegment());
    }

    /**
     * Each colour has 220 in its own channel and at most 60 in the others, so after JPEG
     * compression a test can still tell red from blue by checking that one channel is above 180.
     */
    static final int RED = Color.rgb(220, 30, 30), BLUE = Color.rgb(30, 60, 220);
}
