/*
 * Tests deleting and sharing media through the plug-in. A delete posts deletePhotos and waits for
 * the system trash confirmation that the activity starts. The stubbed store then applies the
 * user's answer, and the matching activity result is delivered before the call's answer is read,
 * which says whether the items went and how many bytes they freed. A share calls shareItems and
 * unwraps the chooser the app starts, checking the inner send intent's action, MIME type, streams,
 * clip data and read grant. With zip set, the items are packed into one archive served by the
 * app's file provider, and stale archives in the share cache are removed.
 */
package com.torteza.swipeclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteAndShareTest {

    private final Media media = new Media();

    /** Deletes the ids, the user answering the system's confirmation. */
    private JSONObject delete(Page page, boolean accept, String... ids) throws Exception {
        // The activity's shadow records the IntentSender request the plug-in starts and lets the
        // test deliver its result.
        ShadowActivity shadow = shadowOf(page.activity);
        // The ids are sent as a JSON array.
        String call = page.post("deletePhotos", "{\"ids\":" + new org.json.JSONArray(Arrays.asList(ids)) + "}");
        // The trash confirmation is started from another thread, so the test waits until the
        // request is recorded.
        page.await(() -> shadow.getLastIntentSenderRequest() != null);
        // The store applies the user's answer before the result is delivered, so the outcome is in
        // place by the time the plug-in handles RESULT_OK.
        media.store.answerTrashRequest(accept);
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode,
                accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        return page.answer(call).getJSONObject("data");
    }

    /**
     * Counts the items that getPhotos lists.
     */
    private static int listed(Page page) throws Exception {
        return page.call("getPhotos", "{}").getJSONObject("data").getJSONArray("photos").length();
    }

    @Test
    public void deletePhotosMovesAcceptedItemsToTheTrash() throws Exception {
        String photo = media.photo("a.jpg", "Camera", 0, 1, Media.plain(Media.RED));
        String clip = media.video("b.mp4", "Camera", 2, 1000, new byte[500], Media.plain(Media.BLUE));
        media.photo("c.jpg", "Camera", 0, 3, Media.plain(Media.BLUE));
        Page page = Page.open();
        JSONObject done = delete(page, true, photo, clip);
        assertTrue(done.getBoolean("deleted"));
        // Freed bytes are summed over the deleted items: the photo file's size plus the 500-byte
        // video.
        assertEquals(media.files.get(photo).length() + 500, done.getLong("bytes"));
        // Only c.jpg is still listed.
        assertEquals(1, listed(page));
    }

    @Test
    public void deletePhotosDeclinedOrEmptyMovesNothing() throws Exception {
        String photo = media.photo("a.jpg", "Camera", 0, 1, Media.plain(Media.RED));
        Page page = Page.open();
        // A declined confirmation moves nothing and reports 0 bytes, and the photo is still
        // listed.
        JSONObject declined = delete(page, false, photo);
        assertFalse(declined.getBoolean("deleted"));
        assertEquals(0, declined.getLong("bytes"));
        assertEquals(1, listed(page));

        Page fresh = Page.open();
        // An empty id list succeeds at once, with deleted true and 0 bytes, and never asks the
        // system.
        JSONObject none = fresh.call("deletePhotos", "{\"ids\":[]}").getJSONObject("data");
        assertTrue(none.getBoolean("deleted"));
        assertEquals(0, none.getLong("bytes"));
        assertNull(shadowOf(fresh.activity).getLastIntentSenderRequest());
    }

    /** Shares the ids and returns the intent inside the chooser that was started. */
    private static Intent share(Page page, String options) throws Exception {
        // The answer reports completed. The chooser wraps the real send intent, which must grant
        // read access to its content URIs so the receiving app can open them.
        assertTrue(page.call("shareItems", options).getJSONObject("data").getBoolean("completed"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    @Test
    public void shareItemsSendsContentUrisWithTheirKind() throws Exception {
        String photo = media.photo("a.jpg", "Camera", 0, 1, Media.plain(Media.RED));
        String clip = media.video("b.mp4", "Camera", 2, 1000, new byte[8], Media.plain(Media.BLUE));
        Page page = Page.open();
        Intent one = share(page, "{\"ids\":[\"" + photo + "\"]}");
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/*", one.getType());
        // Photo ids map onto the images collection's content URIs.
        Uri photoUri = Uri.parse("content://media/external/images/media/" + photo);
        assertEquals(photoUri, one.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The URI is also placed in the clip data.
        assertEquals(photoUri, one.getClipData().getItemAt(0).getUri());

        Intent both = share(page, "{\"ids\":[\"" + photo + "\",\"" + clip + "\"]}");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, both.getAction());
        assertEquals("*/*", both.getType());
        // Video ids carry a leading character that the video URI omits, hence clip.substring(1).
        Uri clipUri = Uri.parse("content://media/external/video/media/" + clip.substring(1));
        assertEquals(Arrays.asList(photoUri, clipUri), both.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        ClipData clips = both.getClipData();
        assertEquals(clipUri, clips.getItemAt(1).getUri());
        assertEquals("video/*", share(page, "{\"ids\":[\"" + clip + "\"]}").getType());

        // An empty id list is refused with an error.
        assertEquals("Nothing to share", page.call("shareItems", "{\"ids\":[]}").getJSONObject("error").getString("message"));
    }

    @Test
    public void shareItemsZipsStoredCopiesUnderTheFolder() throws Exception {
        String first = media.photo("IMG.jpg", "Camera", 0, 1, Media.plain(Media.RED));
        // Two photos share the name IMG.jpg in different folders, so one of the names inside the
        // archive must change.
        String second = media.photo("IMG.jpg", "Other", 0, 2, Media.plain(Media.BLUE));
        String clip = media.video("clip.mp4", "Camera", 3, 1000, new byte[300], Media.plain(Media.BLUE));
        File shareDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share");
        shareDir.mkdirs();
        File old = new File(shareDir, "old.zip");
        Files.write(old.toPath(), new byte[1]);
        // An archive two hours old in the share cache must be removed by the next zip share.
        old.setLastModified(System.currentTimeMillis() - 2 * 3600_000);

        Intent send = share(Page.open(), "{\"zip\":true,\"ids\":[\"" + first + "\",\"" + second + "\",\"" + clip + "\"]}");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The archive is served through the app's file provider.
        assertEquals("com.torteza.swipeclean.fileprovider", zip.getAuthority());
        assertFalse(old.exists());

        // The archive's name without .zip is the folder that every entry sits under: X.zip holds
        // X/IMG.jpg.
        String folder = zip.getLastPathSegment().replace(".zip", "/");
        List<String> names = new ArrayList<>();
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(zip);
             ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                names.add(e.getName());
                byte[] bytes = z.readAllBytes();
                // Maps each entry back to its source: a name ending in (2).jpg is the second
                // photo, .mp4 is the clip, and anything else is the first photo.
                String id = e.getName().endsWith("(2).jpg") ? second : e.getName().endsWith(".mp4") ? clip : first;
                assertTrue(Arrays.equals(Files.readAllBytes(media.files.get(id).toPath()), bytes));
                // A compressed size no smaller than the original shows the entries are not shrunk.
                assertTrue(e.getCompressedSize() >= e.getSize());
            }
        }
        // Entries follow the order of the ids, and the second IMG.jpg becomes IMG (2).jpg.
        assertEquals(Arrays.asList(folder + "IMG.jpg", folder + "IMG (2).jpg", folder + "clip.mp4"), names);
    }
}
