/*
 * Covers what MainActivity does when a gif is sent: the share chooser, the send counter, ranking,
 * analytics and secret unlocks. It also covers the delayed rate prompt. Each test launches through
 * Start, acts on the activity directly, then reopens MainActivity to see what was persisted in
 * "MyPrefs". The shared helper is reused by ScreensTest to read the intent wrapped in the last
 * chooser.
 */
package com.telradex.mogeeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telradex.mogeeapp.start.Start;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs on Robolectric, which records started activities and toasts so they can be inspected.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    @Test
    public void sentGifIsSharedCountedRankedFirstAndLoggedByItsName() {
        long mark = Backend.eventsMark();
        MainActivity main = (MainActivity) Start.launch();
        int sent = prefs.getInt("numSent", 0);

        main.sendGif(path("35"));

        assertEquals(Uri.fromFile(new File(path("35"))), shared(main).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(sent + 1, prefs.getInt("numSent", 0));
        assertTrue(Backend.eventLogged(mark, "\"mogee\"", "\"name\":\"Sleepy\"", "\"platform\":\"app\""));
        // Ranking is written to preferences asynchronously, so the test waits for it before
        // reopening.
        Start.waitFor(() -> prefs.getString("ranks", "").contains("35.gif"));
        assertEquals("defaultpack/35.gif", Start.mogees(reopen().mWebView).get(0));
    }

    @Test
    public void gifOfAFolderWithoutInfoIsSentFromTheAppAndTheKeyboardWithoutACrash() throws Exception {
        MainActivity main = (MainActivity) Start.launch();
        File gif = new File(Environment.getExternalStorageDirectory(), ".mogeePacks/noinfo/1.gif");
        gif.getParentFile().mkdirs();
        Files.copy(new File(path("1")).toPath(), gif.toPath());
        // Thread-safe list, because the uncaught-exception handler may run on background threads.
        List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-wide handler so crashes on any thread are collected instead of
        // ending the run; it is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            long mark = Backend.eventsMark();
            main.sendGif(gif.getPath());
            Start.startKeyboard(Start.textField()).sendGif(gif.getPath());
            for (String platform : new String[] {"app", "keyboard"}) {
                assertTrue(Backend.eventLogged(mark, "\"mogee\"", "\"name\":\"\"", "\"platform\":\"" + platform + "\""));
            }
            // An empty list prints as "[]", so any collected crash fails the test and is shown in
            // the message.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void secretsAreSentAndUnlockedOnlyForTheirGifs() {
        MainActivity main = (MainActivity) Start.launch();

        main.sendSecretIfExists(Integer.toString(main.extras.indexOf(path("9"))));
        assertEquals(Uri.fromFile(new File(path("40"))), shared(main).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Secret Mogee Unlocked!", ShadowToast.getTextOfLatestToast());
        main.sendSecretIfExists(Integer.toString(main.extras.indexOf(path("19"))));
        assertEquals(Uri.fromFile(new File(path("41"))), shared(main).getParcelableExtra(Intent.EXTRA_STREAM));
        // Still one toast after the second secret: only the first unlock here shows a toast.
        assertEquals(1, ShadowToast.shownToastCount());
        main.sendSecretIfExists(Integer.toString(main.extras.indexOf(path("1"))));
        // No secret for gif 1, so nothing is started.
        assertNull(shadowOf(main).getNextStartedActivity());

        // After a reopen the grid lists 40 but not 41.
        String grid = Start.mogees(reopen().mWebView).toString();
        assertTrue(grid.contains("defaultpack/40.gif"));
        assertFalse(grid.contains("defaultpack/41.gif"));
    }

    @Test
    public void ratePromptAsksAfterEnoughOpensAndSendsAtMostThreeTimes() {
        Start.launch();
        // One open short, one send short: no prompt.
        prefs.edit().putInt("numOpens", 3).putInt("numSent", 7).commit();
        assertFalse(prompted(reopen()));
        prefs.edit().putInt("numSent", 6).commit();
        assertFalse(prompted(reopen()));

        prefs.edit().putInt("numSent", 7).commit();
        MainActivity main = reopen();
        assertTrue(prompted(main));
        // While the prompt is up the copy button is hidden; declining restores it and removes the
        // question view.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.copy).getVisibility());
        main.findViewById(R.id.like).performClick();
        assertEquals("Want to rate us?", question(main));
        main.findViewById(R.id.norate).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.copy).getVisibility());
        assertNull(main.findViewById(R.id.questions));

        main = reopen();
        assertTrue(prompted(main));
        main.findViewById(R.id.like).performClick();
        main.findViewById(R.id.yesrate).performClick();
        // Agreeing to rate opens the Play Store details page of this package.
        assertEquals(Uri.parse("market://details?id=com.telradex.mogeeapp"), shadowOf(main).getNextStartedActivity().getData());

        main = reopen();
        assertTrue(prompted(main));
        main.findViewById(R.id.dislike).performClick();
        assertEquals("Can we get feedback?", question(main));
        main.findViewById(R.id.yesfeedback).performClick();
        // Agreeing to give feedback opens a chooser for a mail intent, and the store button
        // becomes visible.
        assertEquals("message/rfc822", shared(main).getType());
        assertEquals(View.VISIBLE, main.findViewById(R.id.store).getVisibility());

        assertFalse(prompted(reopen()));
    }

    /**
     * Each reopen creates a new MainActivity, so its onCreate runs against the current
     * preferences.
     */
    private MainActivity reopen() {
        return (MainActivity) Start.open(new Intent(app, MainActivity.class));
    }

    private static boolean prompted(MainActivity main) {
        // Advances the main looper by two seconds so that work posted with a delay up to then runs
        // before the views are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main.findViewById(R.id.like).getVisibility() == View.VISIBLE
                && "Hey! How do you like Mogee?".equals(question(main));
    }

    private static String question(MainActivity main) {
        return ((TextView) main.findViewById(R.id.questions)).getText().toString();
    }

    /** The intent that the last chooser the activity opened offers. */
    static Intent shared(android.app.Activity activity) {
        // Consumes the next started activity from Robolectric's queue, so each call checks a
        // different start; that start must be a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Absolute path of a default-pack gif on external storage.
     */
    private static String path(String gif) {
        return Environment.getExternalStorageDirectory() + "/.mogeePacks/defaultpack/" + gif + ".gif";
    }
}
