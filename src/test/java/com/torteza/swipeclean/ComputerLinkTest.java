/*
 * Tests the plug-in's computer link against a ComputerStub that serves a files folder on the
 * loopback address, with NsdManagerStub installed as a shadow. Each test starts a fresh stub named
 * Desk with the token secret and a new Page, and closes the stub afterwards. Requests go through
 * computerRequest with a host, a port, a path and an optional pin that is matched against the
 * computer's fingerprint. Further options cover binary answers, POST bodies, saving to a file and
 * progress events. The tests cover discovery, plain, binary and posted requests, refusals,
 * streamed saves into the pcfiles cache folder, cancelling a save, and cleaning that folder.
 */
package com.torteza.swipeclean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.torteza.swipeclean.stubs.ComputerStub;
import com.torteza.swipeclean.stubs.NsdManagerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NsdManagerStub.class)
public class ComputerLinkTest {

    /**
     * The folder the stub serves; a file written here is reachable at /name.
     */
    private final File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "computer");
    /**
     * The cache folder where saved downloads land.
     */
    private final File pcfiles = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pcfiles");
    private ComputerStub computer;
    private Page page;

    @Before
    public void start() throws Exception {
        folder.mkdirs();
        computer = new ComputerStub("Desk", folder, "secret");
        page = Page.open();
    }

    @After
    public void stop() {
        computer.close();
    }

    /**
     * The text in more is pasted raw after the token field, so it must begin with a comma, as in
     * ,"binary":true.
     */
    private String options(String path, String pin, String more) {
        return "{\"host\":\"127.0.0.1\",\"port\":" + computer.port + ",\"path\":\"" + path
                + "\",\"pin\":\"" + pin + "\",\"token\":\"secret\"" + more + "}";
    }

    private JSONObject request(String path, String pin, String more) throws Exception {
        return page.call("computerRequest", options(path, pin, more));
    }

    /**
     * The message of a call that failed.
     */
    private static String error(JSONObject answer) throws Exception {
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void discoverComputersFindsAdvertisedComputers() throws Exception {
        // Compares the first computer found as exact JSON text, so the field order and the absence
        // of extra fields both matter.
        JSONObject found = page.call("discoverComputers", "{}").getJSONObject("data").getJSONArray("computers").getJSONObject(0);
        assertEquals("{\"name\":\"Desk\",\"host\":\"127.0.0.1\",\"port\":" + computer.port + ",\"fp\":\""
                + computer.fingerprint + "\"}", found.toString());
    }

    @Test
    public void computerRequestTalksToThePairedComputer() throws Exception {
        Files.write(new File(folder, "hello.txt").toPath(), "hello".getBytes());
        // The pin is given in upper case and still matches, so the fingerprint comparison ignores
        // case; the answer also carries the fingerprint.
        JSONObject got = request("/hello.txt", computer.fingerprint.toUpperCase(), "").getJSONObject("data");
        assertEquals(200, got.getInt("status"));
        assertEquals("hello", got.getString("text"));
        assertEquals(computer.fingerprint, got.getString("fp"));

        byte[] bytes = {0, (byte) 0xff, 7, 42};
        Files.write(new File(folder, "raw.bin").toPath(), bytes);
        // With binary set the body comes back as base64 rather than text; bytes 0 and 0xff would
        // not survive as text. An empty pin is accepted here.
        String base64 = request("/raw.bin", "", ",\"binary\":true").getJSONObject("data").getString("base64");
        assertArrayEquals(bytes, Base64.decode(base64, Base64.DEFAULT));

        // A JSON body sent with POST comes back as compact text equal to what was sent.
        JSONObject posted = request("/api", computer.fingerprint, ",\"method\":\"POST\",\"body\":{\"a\":[1,2]}").getJSONObject("data");
        assertEquals("{\"a\":[1,2]}", posted.getString("text"));

        // Blanks the token; the stub's 401 is passed back as a status in data, not as an error.
        String noToken = options("/hello.txt", "", "").replace("secret", "");
        assertEquals(401, page.call("computerRequest", noToken).getJSONObject("data").getInt("status"));
    }

    @Test
    public void computerRequestRefusesWhatItCannotTrustOrReach() throws Exception {
        // A pin that differs from the computer's fingerprint is refused before any answer is read.
        assertEquals("This computer's identity changed. Pair it again.", error(request("/x", "00ff", "")));
        int closed;
        // Binding port 0 takes a free port; closing it leaves a port that nothing listens on, so
        // the connection is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        String unreachable = "{\"host\":\"127.0.0.1\",\"port\":" + closed + ",\"path\":\"/x\"}";
        assertTrue(error(page.call("computerRequest", unreachable)).startsWith("Couldn't reach the computer: "));
        // A request missing its host or its path is rejected with the same message.
        assertEquals("host and path are required", error(page.call("computerRequest", "{\"host\":\"127.0.0.1\"}")));
        assertEquals("host and path are required", error(page.call("computerRequest", "{\"path\":\"/x\"}")));
    }

    @Test
    public void saveExtStreamsIntoPcfilesWithProgress() throws Exception {
        // A seeded random payload of about 3 MB, reproducible from run to run and without
        // repeating patterns.
        byte[] video = new byte[3_000_000];
        new java.util.Random(1).nextBytes(video);
        Files.write(new File(folder, "clip.mp4").toPath(), video);
        // The listener is registered before the request, so the progress events tagged p1 reach
        // it.
        String listener = page.post("addListener", "{\"eventName\":\"pcProgress\"}");
        JSONObject saved = request("/clip.mp4", "", ",\"saveExt\":\"mp4\",\"progressId\":\"p1\"").getJSONObject("data");
        assertEquals(200, saved.getInt("status"));
        // The answer's path is a file URI in pcfiles, ending in the saveExt given.
        File file = new File(Uri.parse(saved.getString("path")).getPath());
        assertEquals(pcfiles, file.getParentFile());
        assertTrue(file.getName().endsWith(".mp4"));
        assertArrayEquals(video, Files.readAllBytes(file.toPath()));
        List<JSONObject> progress = page.events(listener);
        assertEquals("p1", progress.get(0).getString("id"));
        double fraction = progress.get(0).getDouble("fraction");
        assertTrue(fraction > 0 && fraction <= 1);
    }

    @Test
    public void cancelDownloadLeavesNothingBehind() throws Exception {
        File pipe = new File(folder, "slow.bin");
        // A named pipe: the stub's read of it blocks until the test writes, so the download stays
        // in progress for as long as the test wants. This needs mkfifo on the machine running the
        // tests.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Posted without waiting, since the answer only comes once the transfer ends.
        String call = page.post("computerRequest", options("/slow.bin", "", ",\"saveExt\":\"bin\",\"progressId\":\"d1\""));
        try (FileOutputStream feed = new FileOutputStream(pipe)) {
            feed.write(new byte[65536]);
            feed.flush();
            // Waits until the one file in pcfiles holds some bytes, meaning the save is under way.
            page.await(() -> {
                File[] parts = pcfiles.listFiles();
                return parts != null && parts.length == 1 && parts[0].length() > 0;
            });
            assertTrue(page.call("cancelDownload", "{\"id\":\"d1\"}").getBoolean("success"));
            // Feeds more bytes after the cancel, so the transfer is not left waiting on the pipe.
            feed.write(new byte[65536]);
        }
        // A cancelled save answers status 0 with cancelled true and leaves pcfiles empty.
        assertEquals("{\"status\":0,\"cancelled\":true}", page.answer(call).getJSONObject("data").toString());
        assertEquals(0, pcfiles.listFiles().length);
    }

    @Test
    public void removePcFilesKeepsWhatIsAskedAndLoadPurges() throws Exception {
        pcfiles.mkdirs();
        File kept = new File(pcfiles, "kept.mp4"), other = new File(pcfiles, "other.jpg"), part = new File(pcfiles, "x.bin.part");
        for (File f : new File[]{kept, other, part}) Files.write(f.toPath(), new byte[1]);
        // The keep list takes file URIs. The kept file and the .part file stay, and the other file
        // is removed.
        page.call("removePcFiles", "{\"keep\":[\"" + Uri.fromFile(kept) + "\"]}");
        assertTrue(kept.exists() && part.exists());
        assertFalse(other.exists());
        // Opening a new page empties pcfiles, including files that were kept and .part files.
        Page.open();
        assertEquals(0, pcfiles.listFiles().length);
    }
}
