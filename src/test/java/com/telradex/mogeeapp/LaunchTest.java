/*
 * Checks what the app does on launch against the local backend. It looks at the packs unpacked on
 * external storage, the "MyPrefs" records of packages and emojis, the push installation and the
 * analytics events. Start opens the activities and the keyboard, and Backend reads or seeds the
 * server. Tests that add broken packs delete them in finally blocks, so the other tests see only
 * the seeded data.
 */
package com.telradex.mogeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;

import com.parse.ParseInstallation;
import com.telradex.mogeeapp.keyboard.MogeeIME;
import com.telradex.mogeeapp.start.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs on Robolectric, so activities, the IME and shared preferences are simulated on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The same preferences file the app is expected to write its pack, emoji and open-count
     * records to.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    @Test
    public void launchUnpacksDefaultPackFetchesAndroidPacksOnceAndShowsThem() throws Exception {
        Activity main = Start.launch();

        assertTrue(main instanceof MainActivity);
        // The grid order is not checked here; the set and size comparisons below ignore order.
        List<String> grid = Start.mogees(((MainActivity) main).mWebView);
        List<String> expected = new ArrayList<String>();
        // The gifs expected from the built-in default pack.
        for (String gif : new String[] {"1", "2", "3", "4", "5", "9", "19", "35"}) {
            expected.add("defaultpack/" + gif + ".gif");
        }
        // Exactly two seeded objects have OS android; each must have its own folder named by
        // objectId.
        JSONArray android = Backend.find("Mogees", "{\"OS\":\"android\"}");
        assertEquals(2, android.length());
        for (int i = 0; i < android.length(); i++) {
            String id = android.getJSONObject(i).getString("objectId");
            assertTrue(new File(packs(), id + "/info.json").exists());
            // Only .gif files are expected in the grid, so info.json and any other files in a pack
            // folder are left out.
            for (String gif : new File(packs(), id).list((dir, name) -> name.endsWith(".gif"))) {
                expected.add(id + "/" + gif);
            }
        }
        // Comparing sets alone would miss duplicates. The extra size check fails if, say, a gif
        // appears twice: the sets are still equal, but the grid has one more entry.
        assertEquals(new java.util.HashSet<String>(expected), new java.util.HashSet<String>(grid));
        assertEquals(expected.size(), grid.size());
        String ios = Backend.find("Mogees", "{\"OS\":\"ios\"}").getJSONObject(0).getString("objectId");
        // The iOS pack must never be downloaded, so no folder exists for its objectId.
        assertFalse(new File(packs(), ios).exists());
        String packages = prefs.getString("downloadedPackages", null);
        for (String name : Arrays.asList("defaultpack", "Animals", "Food")) {
            // Package names are checked with their quotes so that one name is not matched as part
            // of another.
            assertTrue(packages, packages.contains("\"" + name + "\""));
        }
        assertFalse(packages.contains("Sports"));

        String emojis = prefs.getString("downloadedEmojis", null);
        int opens = prefs.getInt("numOpens", 0);
        // A second launch must not fetch again: the package and emoji records stay the same while
        // the open count still grows.
        assertTrue(Start.launch() instanceof MainActivity);
        assertEquals(packages, prefs.getString("downloadedPackages", null));
        assertEquals(emojis, prefs.getString("downloadedEmojis", null));
        assertTrue(prefs.getInt("numOpens", 0) > opens);
    }

    @Test
    public void packsThatFailToDownloadOrUnpackStayUnrecordedInTheSplashAndTheKeyboard() throws Exception {
        // Creates the three broken packs in the Mogees class, using the fields OS, mogeeBundle and
        // name.
        Map<String, String> broken = Backend.addBrokenPacks("Mogees", "OS", "mogeeBundle", "name");
        try {
            assertTrue(Start.launch() instanceof MainActivity);
            assertOnlyNestedRecorded(broken);
            // Clearing the preferences makes the keyboard's own fetch record the packs from
            // scratch, so both download paths are checked.
            prefs.edit().clear().commit();
            Start.startKeyboard(Start.textField());
            assertOnlyNestedRecorded(broken);
        } finally {
            Backend.delete("Mogees", broken);
        }
    }

    /**
     * Nested must be recorded in both lists, while the failed packs appear in neither. The nested
     * zip's folder entry must have been unpacked as a real directory holding readme.txt.
     */
    private void assertOnlyNestedRecorded(Map<String, String> broken) {
        String packages = prefs.getString("downloadedPackages", "");
        // The preferences string is the assertion message, so a failure shows what was actually
        // recorded.
        assertTrue(packages, packages.contains("\"Nested\"") && !packages.contains("Missing") && !packages.contains("Truncated"));
        String emojis = prefs.getString("downloadedEmojis", "");
        assertTrue(emojis, emojis.contains(broken.get("Nested") + "/1.gif") && !emojis.contains(broken.get("Truncated")));
        assertTrue(new File(packs(), broken.get("Nested") + "/art/readme.txt").exists());
    }

    @Test
    public void launchSubscribesToPushAndReportsToAnalytics() throws Exception {
        long mark = Backend.eventsMark();
        MainActivity main = (MainActivity) Start.launch();

        String installation = ParseInstallation.getCurrentInstallation().getInstallationId();
        final JSONArray[] saved = {null};
        // The installation reaches the server asynchronously, so the query is repeated until
        // exactly one row with this id exists.
        Start.waitFor(() -> {
            try {
                saved[0] = Backend.find("_Installation", "{\"installationId\":\"" + installation + "\"}");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return saved[0].length() == 1;
        });
        // The installation is subscribed to a single channel, the empty string.
        assertEquals("[\"\"]", saved[0].getJSONObject(0).getJSONArray("channels").toString());
        assertTrue(Backend.eventLogged(mark, "\"AppOpened\""));
        assertTrue(Backend.eventLogged(mark, "\"launched\"", "\"platform\":\"app\""));
        // The shared tracker's &cd field must have been set to "app" by the launch.
        assertEquals("app", ((MogeeApplication) main.getApplication()).getDefaultTracker().get("&cd"));
    }

    @Test
    public void screensAndKeyboardOpenWithTheirViews() {
        Context app = RuntimeEnvironment.getApplication();
        // Each row lists the view ids that must exist on the screen at the same index in classes
        // below.
        int[][] screens = {
                {R.id.titleImage, R.id.question1, R.id.answer1, R.id.question2, R.id.answer2, R.id.question4,
                        R.id.answer4, R.id.home, R.id.share},
                {R.id.titleImage, R.id.tutorialText, R.id.shareText, R.id.line1, R.id.line2, R.id.line3, R.id.line4,
                        R.id.home, R.id.share, R.id.keyboardtut},
                {R.id.titleImage, R.id.home, R.id.storeWebView}};
        Class<?>[] classes = {FaqScreen.class, TutorialScreen.class, MogeeStore.class};
        for (int i = 0; i < classes.length; i++) {
            Activity screen = Start.open(new Intent(app, classes[i]));
            for (int id : screens[i]) {
                // The failure message names the screen and the resource entry of the missing view.
                assertNotNull(classes[i].getSimpleName() + " " + app.getResources().getResourceEntryName(id),
                        screen.findViewById(id));
            }
        }
        EditText field = Start.textField();
        MogeeIME ime = Start.startKeyboard(field);
        // The keyboard's views are looked up through the text field's root view, where the started
        // input view is attached.
        for (int id : new int[] {R.id.keyboard, R.id.mogeeBanner, R.id.bottomBanner, R.id.abc, R.id.smile, R.id.share}) {
            assertNotNull(field.getRootView().findViewById(id));
        }
    }

    /**
     * The packs folder on external storage: defaultpack plus one subfolder per downloaded pack
     * objectId.
     */
    private static File packs() {
        return new File(Environment.getExternalStorageDirectory(), ".mogeePacks");
    }
}
