/*
 * Drives MogeeIME inside a simulated text field through Start. It covers typing with shift and
 * caps, switching keyboards, the mogee panel and gif sending, secrets, and the first fetch of
 * packs. Key codes go to the IME through Start.press. The panel is a WebView whose loaded HTML and
 * listed mogees are read back through its shadow and Start.mogees. Preferences in "MyPrefs" are
 * the shared state checked after each action.
 */
package com.telradex.mogeeapp.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.telradex.mogeeapp.MainActivity;
import com.telradex.mogeeapp.R;
import com.telradex.mogeeapp.start.Start;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs on Robolectric, which records vibrations, toasts and started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh text field.
     */
    private final EditText field = Start.textField();

    @Test
    public void typesLettersShiftCapsPunctuationDeleteEnterAndDoubleSpace() {
        MogeeIME ime = Start.startKeyboard(field);
        type(ime, "hi");
        assertEquals("Hi", field.getText().toString());
        // Each key press vibrates for 14 ms; the shadow reports the last duration.
        assertEquals(14, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Start.press(ime, Keyboard.KEYCODE_SHIFT);
        type(ime, "a");
        Start.press(ime, Keyboard.KEYCODE_SHIFT);
        Start.press(ime, Keyboard.KEYCODE_SHIFT);
        type(ime, "bc");
        Start.press(ime, Keyboard.KEYCODE_SHIFT);
        type(ime, "d.e!f");
        assertEquals("HiABCd.E!F", field.getText().toString());
        Start.press(ime, Keyboard.KEYCODE_DELETE);
        // 66 is the Android Enter key code; idling lets the newline reach the field.
        Start.press(ime, 66);
        Start.idle();
        assertEquals("HiABCd.E!\n", field.getText().toString());
        field.setText("");
        type(ime, "ok  ");
        // Two spaces after a word become a full stop and a space, as in "ok  " to "ok. ".
        assertEquals("ok. ", field.getText().toString());
        field.setText("");
        type(ime, "!  ");
        // After punctuation, two spaces stay as typed.
        assertEquals("!  ", field.getText().toString());
    }

    @Test
    public void switchesBetweenLettersNumbersAndSymbols() {
        MogeeIME ime = Start.startKeyboard(field);
        KeyboardView keys = (KeyboardView) field.getRootView().findViewById(R.id.keyboard);
        Start.press(ime, -7);
        assertEquals('1', keys.getKeyboard().getKeys().get(0).codes[0]);
        Start.press(ime, -9);
        assertEquals('[', keys.getKeyboard().getKeys().get(0).codes[0]);
        Start.press(ime, -8);
        assertEquals('q', keys.getKeyboard().getKeys().get(0).codes[0]);
    }

    @Test
    public void panelShowsMogeesSharesTheLinkAndSendsATappedGifToTheField() {
        Start.launch();
        MogeeIME ime = Start.startKeyboard(field);
        // The keyboard's own view is the second child of the field's parent; its first child swaps
        // between the panel WebView and the KeyboardView.
        ViewGroup root = (ViewGroup) ((ViewGroup) field.getParent()).getChildAt(1);
        showPanel(ime);
        assertTrue(root.getChildAt(0) instanceof WebView);
        assertTrue(panel(ime).contains("defaultpack/35.gif"));
        root.findViewById(R.id.abc).performClick();
        assertTrue(root.getChildAt(0) instanceof KeyboardView);
        root.findViewById(R.id.share).performClick();
        // The share button types the app link into the field instead of opening a chooser.
        assertTrue(field.getText().toString().contains("keyboard.example/get"));

        ime.sendGif(path("defaultpack/1.gif"));
        // The keyboard sends a gif with ACTION_SEND aimed at this app's own package, carrying the
        // file as the stream.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());
        assertEquals(Uri.fromFile(new File(path("defaultpack/1.gif"))), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // A gif already in the list is not unlocked again.
        assertNull(ShadowToast.getLatestToast());
        // count must be exactly 1, so sending the gif must not add it to the list a second time.
        assertEquals(1, count(prefs.getString("downloadedEmojis", ""), "defaultpack/1.gif"));
    }

    @Test
    public void swipedGifSendsAndUnlocksItsSecretByThePageIndex() {
        Start.launch();
        MogeeIME ime = Start.startKeyboard(field);
        // Finds the page index the panel gave to gif 9, which is what a swipe reports back to
        // sendSecretIfExists.
        Matcher img = Pattern.compile("<img id='(\\d+)'[^>]*src='defaultpack/9.gif'").matcher(showPanel(ime));
        assertTrue(img.find());
        ime.sendSecretIfExists(img.group(1));
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(path("defaultpack/40.gif"))), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Secret Mogee Unlocked!", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getString("downloadedEmojis", "").contains("defaultpack/40.gif"));
    }

    @Test
    public void opensAfterTheNeverListedSecretWasRanked() {
        MainActivity main = (MainActivity) Start.launch();
        main.sendGif(path("defaultpack/19.gif"));
        main.sendSecretIfExists(Integer.toString(main.extras.indexOf(path("defaultpack/19.gif"))));
        Start.waitFor(() -> prefs.getString("ranks", "").contains("41.gif") && prefs.getString("ranks", "").contains("19.gif"));

        MogeeIME ime = Start.startKeyboard(field);
        showPanel(ime);
        assertFalse(panel(ime).contains("defaultpack/41.gif"));
        assertEquals("defaultpack/19.gif", panel(ime).get(0));
    }

    @Test
    public void firstOpenFetchesNewPacksRecordsThemAndLoadsThePanel() {
        MogeeIME ime = Start.startKeyboard(field);
        assertNotNull(shadowOf(webView(ime)).getJavascriptInterface("App"));
        String packages = prefs.getString("downloadedPackages", "");
        assertTrue(packages, packages.contains("\"Animals\"") && packages.contains("\"Food\""));
        assertFalse(packages.contains("Sports"));
        assertEquals(2, packages.split(",").length);
        String emojis = prefs.getString("downloadedEmojis", "");
        assertFalse(emojis.contains("info.json"));
        assertEquals(5, emojis.split(",").length);
        showPanel(ime);
        assertEquals(5, panel(ime).size());
    }

    private static void type(MogeeIME ime, String keys) {
        for (char key : keys.toCharArray()) {
            // Each character's code is pressed as one key.
            Start.press(ime, key);
        }
    }

    private static WebView webView(MogeeIME ime) {
        // Reads the private mWebView field of the IME by reflection.
        return ReflectionHelpers.getField(ime, "mWebView");
    }

    /** Shows the mogee panel, whose page loads once it is shown, and returns the page. */
    private String showPanel(MogeeIME ime) {
        field.getRootView().findViewById(R.id.smile).performClick();
        // The panel page loads only once it is shown, so the looper must idle before its HTML is
        // read.
        Start.idle();
        return shadowOf(webView(ime)).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> panel(MogeeIME ime) {
        return Start.mogees(webView(ime));
    }

    private static String path(String mogee) {
        return Environment.getExternalStorageDirectory() + "/.mogeePacks/" + mogee;
    }

    private static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so each match counts. For example,
        // "p,p" split on "p" gives ["", ",", ""], which is 3 pieces and a count of 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
