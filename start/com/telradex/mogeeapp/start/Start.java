/*
 * main hands the Run test to JUnit, so the Robolectric runner builds the Android environment and
 * application before any helper runs; the run's outcome becomes the exit code. Run calls the
 * public helpers in the order they need. launch follows the launcher to its last screen. textField
 * and startKeyboard then build the window the keyboard lives in, and press feeds it keys. Every
 * wait goes through waitFor and idle, which drain the main looper between polls, each bounded by
 * the same limit.
 */
package com.telradex.mogeeapp.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telradex.mogeeapp.MainActivity;
import com.telradex.mogeeapp.R;
import com.telradex.mogeeapp.keyboard.MogeeIME;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The README's start: runs the app under Robolectric, its host here, as Android does. It launches
 * the manifest's launcher activity and follows the screens it opens, printing each one and the
 * mogees that the main grid shows. Then it binds the keyboard to a text field as the system binds
 * an input method, shows its mogee panel, types the keys given in the system property "keys" and
 * prints the field. The tests start the app through the same steps.
 */
public class Start {
    /**
     * 120000 ms is two minutes, and it bounds each waitFor call on its own, not the whole run.
     */
    private static final long TIME_OUT_MS = 120000;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Each failure's trace has gone to stderr above; the exit code is 0 only for a run with no
        // failures, and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches the launcher activity and follows the screens it opens; returns the last one. */
    public static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent next = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher intent, limited to this package, resolves to the manifest's launcher
        // activity; its class name is set explicitly so that open() can load that class.
        next.setClassName(app, app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        Activity screen = null;
        // The loop ends when a screen starts no further activity; getNextStartedActivity removes
        // the intent it returns, so each started activity is opened once.
        while (next != null) {
            screen = open(next);
            System.out.println("screen: " + screen.getClass().getSimpleName());
            // The launcher (the splash) loads the packs in the background, then moves on.
            final Activity launcher = screen;
            // For a screen whose intent lacks the LAUNCHER category, the condition holds at once;
            // only the launcher is waited on until it finishes.
            waitFor(() -> launcher.isFinishing() || !(launcher.getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)));
            next = shadowOf(screen).getNextStartedActivity();
        }
        // One more looper pass lets the last screen's queued posts run before the caller inspects
        // it.
        idle();
        return screen;
    }

    /** Creates, starts and resumes the activity that the intent names, as Android does. */
    public static Activity open(Intent intent) {
        try {
            // setup() runs create, start, postCreate, resume and visible in turn; an unknown class
            // name is rethrown unchecked.
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** A text field in an app's focused window, for the keyboard to type in. */
    public static EditText textField() {
        // The field's context is an activity that is already set up and focused; startKeyboard
        // later casts it to Activity and fills it with the keyboard's window.
        return new EditText(Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get());
    }

    /**
     * Binds the keyboard to the field as the system does (its input connection, onStartInput,
     * onCreateInputView) and shows the input view under the field; waits until the keyboard has
     * checked for new packs and set its mogee panel up.
     */
    public static MogeeIME startKeyboard(EditText field) {
        EditorInfo info = new EditorInfo();
        info.packageName = field.getContext().getPackageName();
        // The field fills in info while it creates the connection, and that same EditorInfo is
        // then handed to the keyboard.
        InputConnection connection = field.onCreateInputConnection(info);
        MogeeIME ime = Robolectric.buildService(MogeeIME.class).create().get();
        // Only create() has run on the service. Input starts through doStartInput, reached by
        // reflection because it is not public; false marks a fresh start rather than a restart.
        ReflectionHelpers.callInstanceMethod(ime, "doStartInput",
                ClassParameter.from(InputConnection.class, connection),
                ClassParameter.from(EditorInfo.class, info),
                ClassParameter.from(boolean.class, false));
        LinearLayout window = new LinearLayout(field.getContext());
        window.setOrientation(LinearLayout.VERTICAL);
        window.addView(field);
        // The input view is created only after input has started, and it sits below the field in
        // one vertical layout.
        window.addView(ime.onCreateInputView());
        ((Activity) field.getContext()).setContentView(window);
        field.requestFocus();
        // The panel is read only after onCreateInputView has run; the wait ends once its page has
        // registered a JavaScript interface named App.
        final WebView panel = ReflectionHelpers.getField(ime, "mWebView");
        waitFor(() -> shadowOf(panel).getJavascriptInterface("App") != null);
        return ime;
    }

    /** Presses the key as the keyboard view does. */
    public static void press(MogeeIME ime, int code) {
        // Run passes a char, widened to its code, so typing 'a' sends 97 to all three calls.
        ime.onPress(code);
        ime.onKey(code, new int[] {code});
        ime.onRelease(code);
    }

    /** Runs the main looper, where the app's background callbacks land, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIME_OUT_MS;
        // When the limit passes, the loop just stops and the caller goes on; a timeout is not
        // reported.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
        }
    }

    public static void idle() {
        // Runs everything due on the main looper, then sleeps 50 ms so that work on other threads
        // can post its results. An interrupt is flagged again rather than swallowed.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The mogees (pack/file) that the page last loaded into the WebView shows, in order. */
    public static List<String> mogees(WebView webView) {
        List<String> mogees = new ArrayList<String>();
        // Reads the data of the last loadDataWithBaseURL call and captures each single-quoted img
        // src. For example, <img class='m' src='pack/a.png'> gives pack/a.png; double-quoted
        // values are not matched, and a page with no img gives an empty list.
        Matcher src = Pattern.compile("<img [^>]*src='([^']*)'").matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        while (src.find()) {
            mogees.add(src.group(1));
        }
        return mogees;
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws InterruptedException {
            Activity screen = launch();
            // The grid's mogees are printed only when the launcher led to MainActivity.
            if (screen instanceof MainActivity) {
                for (String mogee : mogees(((MainActivity) screen).mWebView)) {
                    System.out.println("main grid: " + mogee);
                }
            }
            EditText field = textField();
            MogeeIME ime = startKeyboard(field);
            System.out.println("screen: keyboard");
            // After the smile button is clicked, one idle pass lets the panel's page load before
            // its mogees are read.
            field.getRootView().findViewById(R.id.smile).performClick();
            idle();
            for (String mogee : mogees((WebView) ReflectionHelpers.getField(ime, "mWebView"))) {
                System.out.println("keyboard panel: " + mogee);
            }
            field.getRootView().findViewById(R.id.abc).performClick();
            // The abc button is clicked before typing. When the keys property is unset, it reads
            // as empty and no key is pressed.
            for (char key : System.getProperty("keys", "").toCharArray()) {
                press(ime, key);
                // At a typist's pace: the keyboard takes two spaces within 250 ms as a double space.
                Thread.sleep(150);
            }
            System.out.println("field: " + field.getText());
        }
    }
}
