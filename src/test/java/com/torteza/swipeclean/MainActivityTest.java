/*
 * Opens the app's activity with a faked data-partition size, checks that the bridge holds a
 * PhotoLibraryPlugin, and checks that a call posted over the web bridge returns the storage totals
 * in bytes.
 */
package com.torteza.swipeclean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void pageReachesThePluginThroughTheBridge() throws Exception {
        // registerStats takes the total, free and available block counts, so freeBytes is expected
        // from the 300 available blocks, not the 400 free ones: 300 × BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 400, 300);
        Page page = Page.open();
        assertTrue(page.activity.getBridge().getPlugin("PhotoLibrary").getInstance()
                instanceof PhotoLibraryPlugin);

        JSONObject answer = page.call("getStorageInfo", "{}");
        System.out.println("PhotoLibrary.getStorageInfo answered: " + answer);
        JSONObject data = answer.getJSONObject("data");
        assertEquals(1000L * ShadowStatFs.BLOCK_SIZE, data.getLong("totalBytes"));
        assertEquals(300L * ShadowStatFs.BLOCK_SIZE, data.getLong("freeBytes"));
        // No media were inserted in this test, so the photo count is zero.
        assertEquals(0, data.getLong("photoCount"));
    }
}
