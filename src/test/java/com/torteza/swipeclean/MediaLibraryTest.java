/*
 * Drives the PhotoLibrary methods end to end: each test fills the media store through Media, opens
 * a page, calls the plugin over the bridge and checks the JSON answers against what was inserted.
 * Native graphics mode makes the bitmaps get drawn, compressed and decoded for real, so pixel
 * colours can be checked. A call that raises the permission dialog is posted without waiting, the
 * dialog is answered through the activity's shadow, and only then is the answer read. JUnit builds
 * a new instance, and so a new Media, for each test.
 */
package com.torteza.swipeclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaLibraryTest {

    private final Media media = new Media();

    /** Answers the permission dialog as the user: null dismisses it. */
    private static String requestAccess(Page page, Boolean allow) throws Exception {
        ShadowActivity shadow = shadowOf(page.activity);
        // Posted rather than called, because the call cannot finish until the permission dialog
        // started below is answered.
        String call = page.post("requestAccess", "{}");
        // A one-slot array lets the lambda store the intent it polls for.
        Intent[] dialog = new Intent[1];
        page.await(() -> (dialog[0] = shadow.getNextStartedActivity()) != null);
        Intent answer = null;
        if (allow != null) {
            // The result has to echo the permission names that the request asked for, with one
            // result code per name.
            String[] perms = dialog[0].getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[perms.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            // Granting on the shadow application makes later permission checks pass, which is what
            // lets a second requestAccess answer granted without a new dialog.
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
            answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, perms)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        }
        // A null answer goes back as RESULT_CANCELED with no data, as when the user dismisses the
        // dialog.
        shadow.receiveResult(dialog[0], answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        return page.answer(call).getJSONObject("data").getString("status");
    }

    @Test
    public void requestAccessReportsTheUsersAnswer() throws Exception {
        Page page = Page.open();
        // The same page is reused: dismissing yields prompt, then denying yields denied.
        assertEquals("prompt", requestAccess(page, null));
        assertEquals("denied", requestAccess(page, false));
    }

    @Test
    public void requestAccessOnceAllowedAsksNoMore() throws Exception {
        Page page = Page.open();
        assertEquals("granted", requestAccess(page, true));
        assertEquals("granted", page.call("requestAccess", "{}").getJSONObject("data").getString("status"));
        // No queued intent means the second call raised no dialog.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void openSettingsShowsThisAppsDetails() throws Exception {
        Page page = Page.open();
        assertTrue(page.call("openSettings", "{}").getBoolean("success"));
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shown.getAction());
        // The details screen is addressed by a package: uri naming this app's package.
        assertEquals("package:com.torteza.swipeclean", shown.getDataString());
    }

    @Test
    public void getPhotosListsPhotosAndVideos() throws Exception {
        String photo = media.photo("IMG_1.jpg", "Camera", 0, 1_700_000_000L, Media.plain(Media.RED));
        String shot = media.photo("Screenshot_2.png", "Pictures", 1_600_000_000_123L, 1_700_000_100L,
                Media.plain(Media.BLUE));
        String clip = media.video("clip.mp4", "Screen recordings", 1_700_000_200L, 2500,
                new byte[]{1, 2, 3}, Media.plain(Media.RED));
        JSONArray list = Page.open().call("getPhotos", "{}").getJSONObject("data").getJSONArray("photos");
        Map<String, JSONObject> byId = new HashMap<>();
        // Keyed by id, because the test does not check the list's order.
        for (int i = 0; i < list.length(); i++) byId.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        assertEquals(3, byId.size());

        JSONObject p = byId.get(photo);
        // The photo was inserted with taken 0, so taken falls back to date_added in milliseconds:
        // 1_700_000_000 s × 1000 = 1_700_000_000_000.
        assertEquals(1_700_000_000_000L, p.getLong("taken"));
        assertEquals(media.files.get(photo).length(), p.getLong("size"));
        assertEquals(64, p.getInt("width"));
        assertEquals(48, p.getInt("height"));
        assertEquals("image", p.getString("type"));
        assertEquals("IMG_1.jpg", p.getString("name"));
        // A plain photo carries neither key at all, rather than false or zero.
        assertFalse(p.has("screenshot") || p.has("duration"));
        // A non-zero date taken is reported unchanged, in milliseconds.
        assertEquals(1_600_000_000_123L, byId.get(shot).getLong("taken"));
        assertTrue(byId.get(shot).getBoolean("screenshot"));

        JSONObject v = byId.get(clip);
        assertTrue(clip.startsWith("v"));
        assertEquals("video", v.getString("type"));
        // A DURATION of 2500 ms comes back as 2.5 seconds.
        assertEquals(2.5, v.getDouble("duration"), 1e-9);
        // The size is the 3 video bytes, not the length of the still's JPEG.
        assertEquals(3, v.getLong("size"));
        // The clip, inserted in the Screen recordings bucket, is flagged as a screenshot as well.
        assertTrue(v.getBoolean("screenshot"));
    }

    @Test
    public void getInfoGivesTheSizeAndNeedsAnId() throws Exception {
        String clip = media.video("clip.mp4", "Camera", 1, 1000, new byte[1234], Media.plain(Media.RED));
        Page page = Page.open();
        assertEquals(1234, page.call("getInfo", "{\"id\":\"" + clip + "\"}").getJSONObject("data").getLong("size"));
        // Without an id the call fails, and the message comes under error instead of data.
        assertEquals("id is required", page.call("getInfo", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void getImageCachesJpegsAndEmptiesTheFullCacheOnLoad() throws Exception {
        String photo = media.photo("a.jpg", "Camera", 0, 1, Media.plain(Media.RED));
        String clip = media.video("b.mp4", "Camera", 2, 1000, new byte[8], Media.plain(Media.BLUE));
        Page page = Page.open();
        File thumb = image(page, photo, 300);
        // A size of 300 lands in the thumbs cache as <id>_300.jpg.
        assertTrue(thumb.getPath().endsWith("photo-cache/thumbs/" + photo + "_300.jpg"));
        Bitmap b = BitmapFactory.decodeFile(thumb.getPath());
        // The source is 64 pixels wide and comes back 64 wide, although 300 was asked for.
        assertEquals(64, b.getWidth());
        assertTrue(Color.red(b.getPixel(30, 20)) > 180);
        // The clip's bytes are eight zeros, so a blue image can only have come from its still.
        assertTrue(Color.blue(BitmapFactory.decodeFile(image(page, clip, 300).getPath()).getPixel(30, 20)) > 180);

        // Overwriting the cached file with one byte and asking again shows that the cached file is
        // returned as it is, not made again.
        Files.write(thumb.toPath(), new byte[]{42});
        assertEquals(thumb, image(page, photo, 300));
        assertEquals(1, thumb.length());

        // A size of 800 goes to the full cache instead of thumbs.
        File full = image(page, photo, 800);
        assertTrue(full.getPath().endsWith("photo-cache/full/" + photo + "_800.jpg"));
        // Opening another page starts a new activity; that empties the full cache but keeps the
        // thumbnails.
        Page.open();
        assertFalse(full.exists());
        assertTrue(thumb.exists());
    }

    private static File image(Page page, String id, int size) throws Exception {
        JSONObject answer = page.call("getImage", "{\"id\":\"" + id + "\",\"size\":" + size + "}");
        // The answer's path is a uri string, and its path part is the file on disk.
        File file = new File(Uri.parse(answer.getJSONObject("data").getString("path")).getPath());
        assertTrue(file.exists());
        return file;
    }

    @Test
    public void getVideoGivesTheContentUriOfVideosOnly() throws Exception {
        String photo = media.photo("a.jpg", "Camera", 0, 1, Media.plain(Media.RED));
        String clip = media.video("b.mp4", "Camera", 2, 1000, new byte[8], Media.plain(Media.BLUE));
        Page page = Page.open();
        // The content uri uses the row id, so the leading "v" is dropped.
        assertEquals("content://media/external/video/media/" + clip.substring(1),
                page.call("getVideo", "{\"id\":\"" + clip + "\"}").getJSONObject("data").getString("path"));
        // A photo's id is not found among the videos.
        assertEquals("Video not found",
                page.call("getVideo", "{\"id\":\"" + photo + "\"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void getStorageInfoSumsEachKind() throws Exception {
        String a = media.photo("a.jpg", "Camera", 0, 1, Media.plain(Media.RED));
        String b = media.photo("b.jpg", "Camera", 0, 1, Media.plain(Media.BLUE));
        media.video("c.mp4", "Camera", 2, 1000, new byte[700], Media.plain(Media.BLUE));
        JSONObject data = Page.open().call("getStorageInfo", "{}").getJSONObject("data");
        assertEquals(2, data.getLong("photoCount"));
        // photoBytes sums the two JPEG files' lengths; videoBytes is the 700 bytes written for the
        // video, not its still.
        assertEquals(media.files.get(a).length() + media.files.get(b).length(), data.getLong("photoBytes"));
        assertEquals(1, data.getLong("videoCount"));
        assertEquals(700, data.getLong("videoBytes"));
    }

    @Test
    public void hashItemsHashesTheBytesAndListsTheUnreadable() throws Exception {
        String photo = media.photo("a.jpg", "Camera", 0, 1, Media.plain(Media.RED));
        String clip = media.video("b.mp4", "Camera", 2, 1000, new byte[]{5, 6, 7}, Media.plain(Media.BLUE));
        Page page = Page.open();
        // Posted without waiting for an answer; the progress events sent to the listener are
        // collected later under the returned callback id.
        String listener = page.post("addListener", "{\"eventName\":\"hashProgress\"}");
        JSONObject data = page.call("hashItems",
                "{\"ids\":[\"" + photo + "\",\"" + clip + "\",\"987654\"]}").getJSONObject("data");
        assertEquals(sha256(media.files.get(photo)), data.getJSONObject("hashes").getString(photo));
        assertEquals(sha256(media.files.get(clip)), data.getJSONObject("hashes").getString(clip));
        assertEquals("[\"987654\"]", data.getJSONArray("missing").toString());
        List<JSONObject> progress = page.events(listener);
        // One progress event comes per id, the missing one included, and the last reports 3 done
        // of 3.
        assertEquals(3, progress.size());
        assertEquals(3, progress.get(2).getInt("done"));
        assertEquals(3, progress.get(2).getInt("total"));
    }

    /**
     * Lower-case hex of SHA-256 over the whole file, the form the plugin's hashes are compared in;
     * %02x keeps leading zeros, so byte 0x0a gives "0a".
     */
    private static String sha256(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
