/*
 * Stand-in for the device's media store: MediaStore's provider, which belongs to the phone and is
 * registered by the tests at MediaStore.AUTHORITY. Images and videos share one SQLite table and
 * one id sequence that never reuses an id. Each row names the file that holds the item's bytes in
 * _data and, for a video, the still image that is its thumbnail. It honours the projection,
 * selection, arguments and sort order, on both collections and on one item's uri, leaves trashed
 * items out, and answers a trash request with a confirmation that the test answers as the user.
 */
package com.torteza.swipeclean.stubs;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreStub extends ContentProvider {

    /** The column naming a video's thumbnail still. */
    public static final String THUMBNAIL = "thumbnail";

    private static long lastId;
    private SQLiteDatabase db;
    private Bundle trashRequest;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "media-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type TEXT, _data TEXT,"
                        + " thumbnail TEXT, datetaken INTEGER DEFAULT 0, date_added INTEGER DEFAULT 0,"
                        + " width INTEGER, height INTEGER, _size INTEGER, _display_name TEXT,"
                        + " bucket_display_name TEXT, duration INTEGER, is_trashed INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        }.getWritableDatabase();
        return true;
    }

    /** "images" or "video", from content://media/external/images/media[/id]. */
    private static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    /** The rows a uri stands for: its collection's live items, or the one item it names. */
    private static String where(Uri uri, List<String> args) {
        args.add(kind(uri));
        if (uri.getPathSegments().size() < 4) return "media_type = ? AND is_trashed = 0";
        args.add(uri.getLastPathSegment());
        return "media_type = ? AND is_trashed = 0 AND _id = ?";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        List<String> args = new ArrayList<>();
        String where = where(uri, args);
        if (selection != null) where += " AND (" + selection + ")";
        if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", ++lastId);
        row.put("media_type", kind(uri));
        db.insertOrThrow("files", null, row);
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(column(uri, "_data")), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** Reading opens come here too; a thumbnail request (ContentResolver.loadThumbnail) names a size. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        if (opts == null || !opts.containsKey(ContentResolver.EXTRA_SIZE)) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        File still = new File(column(uri, "video".equals(kind(uri)) ? THUMBNAIL : "_data"));
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(still, ParcelFileDescriptor.MODE_READ_ONLY),
                0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    private String column(Uri uri, String name) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{name}, null, null, null)) {
            if (!c.moveToFirst() || c.getString(0) == null) throw new FileNotFoundException(uri.toString());
            return c.getString(0);
        }
    }

    /** MediaStore.createTrashRequest: answers with the PendingIntent of the confirmation. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_trash_request".equals(method)) return null;
        trashRequest = extras;
        Intent confirm = new Intent("stub.media.CONFIRM_TRASH").setPackage(getContext().getPackageName());
        Bundle result = new Bundle();
        result.putParcelable("result",
                PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The user's answer to the last confirmation: allowed applies the request to its items. */
    public void answerTrashRequest(boolean allowed) {
        ClipData clip = trashRequest.getParcelable("clip_data", ClipData.class);
        ContentValues values = trashRequest.getParcelable("content_values", ContentValues.class);
        trashRequest = null;
        if (!allowed) return;
        for (int i = 0; i < clip.getItemCount(); i++) {
            List<String> args = new ArrayList<>();
            String where = where(clip.getItemAt(i).getUri(), args);
            db.update("files", values, where, args.toArray(new String[0]));
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
