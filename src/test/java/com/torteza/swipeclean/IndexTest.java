/*
 * Tests the plug-in's library index: indexing runs and their status, similar-image search,
 * duplicate grouping and people grouping by face. Photos are synthetic bitmaps from Media. A scene
 * is a coloured square on a background, scaled to a chosen width, and a face photo is a dark frame
 * with one bright square. FaceModels.serve adds the face models to the page activity's assets when
 * a test needs faces; without them indexing must still work, log one model failure and find no
 * people. Content providers swapped in for the media store cover a store that refuses reads and
 * one whose queries block until released. These check failure answers and how a running job is
 * shared across pages.
 */
package com.torteza.swipeclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.torteza.swipeclean.stubs.MediaStoreStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IndexTest {

    private static final int DARK = Color.rgb(20, 20, 20), ORANGE = Color.rgb(240, 160, 60),
            CYAN = Color.rgb(60, 200, 240), GREEN = Color.rgb(60, 230, 60);

    private final Media media = new Media();
    /**
     * Used as each new item's timestamp, so every item gets a later one than the one before.
     */
    private int added;

    /** A dark photo with one face: a bright square filling a 3×3 block of the detector's cells. */
    private String face(int colour, int cell) throws Exception {
        // The square's left edge moves 16 px per cell: cell 6 puts it at x = 96.
        return media.photo("f.jpg", "Camera", 0, ++added, Media.picture(320, 240, DARK, colour, 16 * cell, 48, 48));
    }

    private String photo(Bitmap picture) throws Exception {
        return media.photo("p.jpg", "Camera", 0, ++added, picture);
    }

    private static Bitmap scene(int background, int subject, int width) {
        // Every coordinate is scaled by k = width / 320, so a 160-wide scene is a half-size copy
        // of the 320-wide one and a near match for it.
        float k = width / 320f;
        return Media.picture(width, width * 3 / 4, background, subject, 40 * k, 30 * k, 120 * k);
    }

    private static JSONObject data(Page page, String method, String options) throws Exception {
        return page.call(method, options).getJSONObject("data");
    }

    private static List<ShadowLog.LogItem> modelFailures() {
        // Keeps only the model-load failures logged under the faces tag. Comparing counts before
        // and after a run shows whether that run tried to load the models.
        List<ShadowLog.LogItem> all = new ArrayList<>(ShadowLog.getLogsForTag("SwipeCleanFaces"));
        all.removeIf(l -> !"Face models failed to load".equals(l.msg));
        return all;
    }

    @Test
    public void indexLibraryIndexesOnceAndForgetsRemovedItems() throws Exception {
        String gone = photo(scene(Color.WHITE, Color.BLACK, 320));
        face(ORANGE, 6);
        media.video("v.mp4", "Camera", ++added, 1000, new byte[9], scene(Color.BLUE, Color.YELLOW, 320));
        Page page = Page.open();
        // The models are added after the page opens, into its activity's assets.
        FaceModels.serve(page.activity);
        assertEquals("{\"indexed\":0,\"total\":3,\"faces\":0,\"running\":false}", data(page, "indexStatus", "{}").toString());

        String listener = page.post("addListener", "{\"eventName\":\"indexProgress\"}");
        // Two runs are posted back to back, and both must get the same final counts.
        String first = page.post("indexLibrary", "{}"), second = page.post("indexLibrary", "{}");
        JSONObject done = page.answer(first).getJSONObject("data");
        assertEquals("{\"indexed\":3,\"total\":3,\"faces\":1,\"running\":false}", done.toString());
        assertEquals(done.toString(), page.answer(second).getJSONObject("data").toString());
        List<JSONObject> progress = page.events(listener);
        // The last progress event reports all 3 of 3 done.
        assertEquals("{\"done\":3,\"total\":3}", progress.get(progress.size() - 1).toString());
        assertEquals(done.toString(), data(page, "indexStatus", "{}").toString());
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Both the similarity index and the face data are saved in the files folder.
        assertTrue(new File(files, "similarity-index.bin").length() > 0);
        assertTrue(new File(files, "faces-v2.bin").length() > 0);

        // The reloaded plug-in has no models to load: a run that redid faces would fail to.
        MediaStore.createTrashRequest(RuntimeEnvironment.getApplication().getContentResolver(),
                Collections.singletonList(Uri.parse("content://media/external/images/media/" + gone)), true);
        media.store.answerTrashRequest(true);
        int failures = modelFailures().size();
        assertEquals("{\"indexed\":2,\"total\":2,\"faces\":1,\"running\":false}",
                data(Page.open(), "indexLibrary", "{}").toString());
        assertEquals(failures, modelFailures().size());
    }

    /** The media store once the user has taken back the right to read photos. */
    public static class ReadDenied extends MediaStoreStub {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            throw new SecurityException("Permission Denial: reading " + uri);
        }
    }

    @Test
    public void indexLibraryThatFailsAnswersItsCallersAndTheNextRunStarts() throws Exception {
        // Every query now throws SecurityException, so the run fails.
        Robolectric.setupContentProvider(ReadDenied.class, MediaStore.AUTHORITY);
        Page page = Page.open();
        String first = page.post("indexLibrary", "{}"), second = page.post("indexLibrary", "{}");
        // Every caller waiting on the failed run gets the error, not only the first.
        for (String call : new String[]{first, second}) {
            assertEquals("Could not index the library",
                    page.answer(call).getJSONObject("error").getString("message"));
        }
        // With reads allowed again, the same page starts a new run, so the failed one is no longer
        // marked as running.
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        photo(scene(Color.WHITE, Color.RED, 320));
        assertEquals(1, data(page, "indexLibrary", "{}").getInt("total"));
    }

    /** A media store whose listings wait until the test lets them go. */
    public static class Held extends MediaStoreStub {
        /**
         * Static, so the latch is shared by every instance the provider set-up creates; a single
         * countDown releases all waiting queries.
         */
        static final CountDownLatch go = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            try {
                // Blocks the index's listing until the test releases it.
                go.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void indexLibraryFromARecreatedPageGetsTheRunningJobsAnswer() throws Exception {
        Robolectric.setupContentProvider(Held.class, MediaStore.AUTHORITY);
        Page old = Page.open();
        old.post("indexLibrary", "{}");
        old.call("cancelDownload", "{}"); // each page's calls are taken in turn: the job now runs
        Page page = Page.open();
        // The recreated page asks while the old page's job is still blocked, and must get that
        // job's answer.
        String call = page.post("indexLibrary", "{}");
        page.call("cancelDownload", "{}");
        Held.go.countDown();
        // The store holds nothing, so the job answers a total of 0.
        assertEquals(0, page.answer(call).getJSONObject("data").getInt("total"));
    }

    @Test
    public void findSimilarRanksTheNearestAndFingerprintsOnTheSpot() throws Exception {
        String big = photo(scene(Color.WHITE, Color.RED, 320));
        String small = photo(scene(Color.WHITE, Color.RED, 160));
        photo(scene(Color.BLACK, Color.GREEN, 320));
        photo(scene(Color.BLUE, Color.YELLOW, 320));
        Page page = Page.open();
        data(page, "indexLibrary", "{}");
        // With limit 2 only two matches come back, nearest first; the half-size copy is the
        // nearest.
        JSONArray matches = data(page, "findSimilar", "{\"id\":\"" + big + "\",\"limit\":2}").getJSONArray("matches");
        assertEquals(2, matches.length());
        assertEquals(small, matches.getJSONObject(0).getString("id"));
        assertTrue(matches.getJSONObject(0).getDouble("d") < matches.getJSONObject(1).getDouble("d"));

        // Added after indexing, so findSimilar has to fingerprint it on the spot. Without a limit
        // it returns all 4 other items, with the two red-on-white copies first in either order.
        String fresh = photo(scene(Color.WHITE, Color.RED, 240));
        matches = data(page, "findSimilar", "{\"id\":\"" + fresh + "\"}").getJSONArray("matches");
        assertEquals(4, matches.length());
        assertTrue((big + small).contains(matches.getJSONObject(0).getString("id")));
        assertTrue((big + small).contains(matches.getJSONObject(1).getString("id")));
        assertTrue(matches.getJSONObject(1).getDouble("d") < matches.getJSONObject(2).getDouble("d"));
        // A call without an id is refused.
        assertEquals("id is required", page.call("findSimilar", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void findDuplicatesGroupsNearCopiesBestFirst() throws Exception {
        String small = photo(scene(Color.WHITE, Color.RED, 160));
        String big = photo(scene(Color.WHITE, Color.RED, 320));
        photo(scene(Color.BLACK, Color.GREEN, 320));
        // Two videos of the same scene, 100 and 900 bytes. With photos of that scene as well, they
        // must still form their own group rather than join the photos.
        String light = media.video("a.mp4", "Camera", ++added, 1000, new byte[100], scene(Color.WHITE, Color.RED, 320));
        String heavy = media.video("b.mp4", "Camera", ++added, 1000, new byte[900], scene(Color.WHITE, Color.RED, 320));
        Page page = Page.open();
        data(page, "indexLibrary", "{}");
        // At maxDistance 0.1 there are two groups, in either order. Each lists its best item
        // first: the larger photo, and the heavier video.
        JSONArray groups = data(page, "findDuplicates", "{\"maxDistance\":0.1}").getJSONArray("groups");
        assertEquals(2, groups.length());
        String[] expected = {"[\"" + big + "\",\"" + small + "\"]", "[\"" + heavy + "\",\"" + light + "\"]"};
        String a = groups.getJSONObject(0).getJSONArray("ids").toString();
        String b = groups.getJSONObject(1).getJSONArray("ids").toString();
        assertTrue(a.equals(expected[0]) ? b.equals(expected[1]) : a.equals(expected[1]) && b.equals(expected[0]));
    }

    @Test
    public void getPeopleGroupsFacesSpanningThreePhotos() throws Exception {
        // Four orange faces at cells 4 to 7, three cyan, one green and a faceless scene make 8
        // faces in all.
        for (int i = 0; i < 4; i++) face(ORANGE, 4 + i);
        String[] cyan = {face(CYAN, 6), face(CYAN, 8), face(CYAN, 10)};
        face(GREEN, 6);
        photo(scene(Color.WHITE, Color.RED, 320));
        Page page = Page.open();
        FaceModels.serve(page.activity);
        assertEquals(8, data(page, "indexLibrary", "{}").getInt("faces"));
        // At strictness 0.5 there are two people: the four orange faces first, then the three
        // cyan. The lone green face forms no person.
        JSONArray people = data(page, "getPeople", "{\"strictness\":0.5}").getJSONArray("people");
        assertEquals(2, people.length());
        assertEquals(4, people.getJSONObject(0).getInt("count"));
        JSONObject second = people.getJSONObject(1);
        assertEquals(3, second.getInt("count"));
        for (String id : cyan) assertTrue(second.getJSONArray("ids").toString().contains("\"" + id + "\""));
        for (int i = 0; i < 2; i++) {
            // Each person's thumbnail is a file URI to a file that exists.
            assertTrue(new File(Uri.parse(people.getJSONObject(i).getString("thumb")).getPath()).exists());
        }
    }

    @Test
    public void withoutModelsIndexingFingerprintsAndPeopleIsEmpty() throws Exception {
        String a = face(ORANGE, 4);
        face(ORANGE, 6);
        face(ORANGE, 8);
        Page page = Page.open();
        int failures = modelFailures().size();
        // With no models served, indexing logs exactly one model failure.
        data(page, "indexLibrary", "{}");
        assertEquals(failures + 1, modelFailures().size());
        // Fingerprints still work without the models, so the two other photos match; people stay
        // empty.
        assertEquals(2, data(page, "findSimilar", "{\"id\":\"" + a + "\"}").getJSONArray("matches").length());
        assertEquals(0, data(page, "getPeople", "{}").getJSONArray("people").length());
    }
}
