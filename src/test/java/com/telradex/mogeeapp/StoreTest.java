package com.telradex.mogeeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.webkit.WebView;

import com.telradex.mogeeapp.start.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    @Test
    public void storeListsAndroidPacksDownloadsOneAndMarksItOnPageLoad() throws Exception {
        MainActivity main = (MainActivity) Start.launch();
        MogeeStore store = (MogeeStore) Start.open(new Intent(app, MogeeStore.class));
        Start.idle();
        WebView page = (WebView) store.findViewById(R.id.storeWebView);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        JSONArray packs = Backend.find("Mogee", "{\"os\":\"android\"}");
        assertEquals(2, packs.length());
        for (int i = 0; i < packs.length(); i++) {
            JSONObject pack = packs.getJSONObject(i);
            String id = pack.getString("objectId");
            assertTrue(html.contains(">" + pack.getString("name") + "</div>"));
            assertTrue(html.contains("src='" + id + ".png'"));
            assertArrayEquals(Files.readAllBytes(new File("server/seed/" + pack.getString("bundleName") + ".png").toPath()),
                    Files.readAllBytes(new File(store.getExternalCacheDir(), id + ".png").toPath()));
        }

        String space = Backend.find("Mogee", "{\"bundleName\":\"spacepack\"}").getJSONObject(0).getString("objectId");
        store.downloadPack("spacepack");
        Start.waitFor(() -> prefs.getString("extraDownloadedPackages", "").contains("spacepack"));
        File dir = new File(Environment.getExternalStorageDirectory(), ".mogeePacks/" + space);
        assertEquals(4, dir.list().length);
        for (String gif : new String[] {"1", "2", "3"}) {
            assertTrue(new File(dir, gif + ".gif").exists());
            assertTrue(prefs.getString("downloadedEmojis", "").contains(space + "/" + gif + ".gif"));
        }
        assertEquals("javascript:updateProgress(100,'spacepack')", shadowOf(page).getLastLoadedUrl());
        Start.idle();
        assertTrue(Start.mogees(main.mWebView).contains(space + "/3.gif"));

        store.onPageLoad();
        Start.idle();
        assertEquals("javascript:disableButtonOnStart('spacepack')", shadowOf(page).getLastLoadedUrl());
        prefs.edit().putString("extraDownloadedPackages", "[\"it's\"]").commit();
        store.onPageLoad();
        Start.idle();
        assertEquals("javascript:disableButtonOnStart('it\\u0027s')", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void downloadsStartedTogetherAreAllKeptAndABundleThatFailsToUnpackIsNotRecorded() throws Exception {
        Start.launch();
        Map<String, String> broken = Backend.addBrokenPacks("Mogee", "os", "bundle", "name", "bundleName");
        try {
            MogeeStore store = (MogeeStore) Start.open(new Intent(app, MogeeStore.class));
            for (String pack : new String[] {"Truncated", "Nested", "spacepack", "oceanpack"}) {
                store.downloadPack(pack);
            }
            File truncated = new File(Environment.getExternalStorageDirectory(), ".mogeePacks/" + broken.get("Truncated"));
            String[] kept = {"\"Nested\"", "\"spacepack\"", "\"oceanpack\""};
            Start.waitFor(() -> truncated.list().length > 0
                    && Arrays.stream(kept).allMatch(prefs.getString("extraDownloadedPackages", "")::contains));
            String packages = prefs.getString("extraDownloadedPackages", "");
            assertEquals(packages, 3, packages.split(",").length);
            for (String pack : kept) {
                assertTrue(packages, packages.contains(pack));
            }
            String emojis = prefs.getString("downloadedEmojis", "");
            assertTrue(emojis.contains(broken.get("Nested") + "/1.gif") && !emojis.contains(broken.get("Truncated")));
        } finally {
            Backend.delete("Mogee", broken);
        }
    }
}
