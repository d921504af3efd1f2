/*
 * Runs a soft keyboard with two panels that swap in one container: a key grid and a WebView grid
 * of animated GIF packs that the user can share into the current app. onCreateInputView builds the
 * views, reorders the stored GIF list by usage with sort(), then queries Parse for packs not yet
 * downloaded. It unzips each pack under .mogeePacks on external storage and, once every download
 * callback has returned, saves the lists and calls endOnCreateInputView, which renders the grid
 * through loadPage. The page calls back into sendGif and sendSecretIfExists, which share files,
 * unlock extra GIFs and count uses in the "ranks" preference that the next sort() reads.
 */
package com.telradex.mogeeapp.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telradex.mogeeapp.MainActivity;
import com.telradex.mogeeapp.MogeeApplication;
import com.telradex.mogeeapp.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the key listener for the KeyboardView and the click listener for the banner
 * buttons, and it is exposed to the page's JavaScript as "App".
 */
public class MogeeIME extends InputMethodService
        implements KeyboardView.OnKeyboardActionListener, View.OnClickListener {

    /**
     * The one KeyboardView; onKey swaps which of the three Keyboard layouts below it shows.
     */
    private KeyboardView kv;
    private Keyboard keyboard;
    /**
     * Layout loaded from R.xml.extra; key code -7 switches to it.
     */
    private Keyboard extra;
    /**
     * Layout loaded from R.xml.extrasymbols; key code -9 switches to it after rebuilding the
     * container.
     */
    private Keyboard extraplus;

    /**
     * One-shot shift: the next letter is upper-cased and then the flag clears in onKey's default
     * branch.
     */
    private boolean shift = false;
    /**
     * Caps lock: stays on until the shift key is pressed again.
     */
    private boolean caps = false;
    /**
     * Time in milliseconds of the previous space press, compared against DOUBLE_PRESS_INTERVAL.
     */
    private long lastPressTime;
    /**
     * Two space presses at most this many milliseconds apart count as a double press.
     */
    private static final long DOUBLE_PRESS_INTERVAL = 250;
    boolean mHasDoubleClicked = false;

    /**
     * Root of the inflated layout; the same object is kept in viewGroup.
     */
    private View view;
    /**
     * Banner holding the abc, share and smile buttons; it is re-added last whenever the container
     * is rebuilt, so it always sits after the active panel.
     */
    private RelativeLayout mogeeBanner;
    private Button smileButton;
    private Button abcButton;
    private Button shareButton;
    /**
     * GIF grid; it is detached in onCreateInputView and only re-attached by the smile button.
     */
    private WebView mWebView;

    /**
     * Container whose children are cleared and refilled to switch between the key panel and the
     * GIF panel.
     */
    private ViewGroup viewGroup;

    /**
     * Name of the preferences file that holds the downloadedPackages, downloadedEmojis and ranks
     * JSON values.
     */
    public static final String MyPreferences = "MyPrefs" ;
    private SharedPreferences sharedPreferences;

    /**
     * Ordered GIF file paths; an entry's index is the id of its img element in the page, which
     * sendSecretIfExists turns back into a path.
     */
    private ArrayList<String> extras;

    /**
     * Package of the app being edited, captured in onStartInput and used as the target of the
     * share intent.
     */
    private String packageid;

    private Tracker mTracker;

    /**
     * Handles each key; the shift key cycles off to shift to caps to off, and both shift flags
     * feed keyboard.setShifted so the key labels match.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {

        // Assumes an editor is connected; the code does not check the connection for null.
        InputConnection ic = getCurrentInputConnection();
        // The click sound plays before the key is handled, for every code.
        playClick(primaryCode);
        switch(primaryCode){
            case Keyboard.KEYCODE_DELETE:
                ic.deleteSurroundingText(1, 0);
                ParseAnalytics.trackEventInBackground("key_pressed");
                break;

            // Commits a period and turns on one-shot shift, so the next letter starts a sentence
            // in upper case.
            case 46:
                shift = true;
                keyboard.setShifted(shift || caps);
                kv.invalidateAllKeys();
                ic.commitText(".", 1);
                break;

            // Same as the period case but commits an exclamation mark.
            case 33:
                shift = true;
                keyboard.setShifted(shift || caps);
                kv.invalidateAllKeys();
                ic.commitText("!", 1);
                break;

            case Keyboard.KEYCODE_SHIFT:
                // A second shift press while one-shot shift is on becomes caps lock; a press while
                // caps is on turns both off.
                if(shift){
                    caps = true;
                    shift = false;
                }
                else{
                    if(caps){
                        caps = false;
                    }
                    else{
                        shift = true;
                    }
                }
                keyboard.setShifted(shift || caps);
                ParseAnalytics.trackEventInBackground("key_pressed");
                kv.invalidateAllKeys();
                break;

            // Switches to the extra layout and logs the change to Parse analytics.
            case -7:
                kv.setKeyboard(extra);
                Map<String,String> extraParams = new HashMap<String,String>();
                extraParams.put("type", "numeric");
                ParseAnalytics.trackEventInBackground("keyboard", extraParams);
                break;

            // Returns to the qwerty layout.
            case -8:
                kv.setKeyboard(keyboard);
                Map<String,String> keyboardParams = new HashMap<String,String>();
                keyboardParams.put("type", "qwerty");
                ParseAnalytics.trackEventInBackground("keyboard", keyboardParams);
                break;

            // Rebuilds the container as keys plus banner first, so the symbols layout still shows
            // if the GIF panel was up.
            case -9:
                viewGroup.removeAllViews();
                viewGroup.addView(kv);
                viewGroup.addView(mogeeBanner);
                kv.setKeyboard(extraplus);
                Map<String,String> extraplusParams = new HashMap<String,String>();
                extraplusParams.put("type", "symbols");
                ParseAnalytics.trackEventInBackground("keyboard", extraplusParams);
                break;

            // Forwards Enter to the editor as a key-down event and does not commit any text.
            case KeyEvent.KEYCODE_ENTER:
                ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                break;

            // Space: a second press within 250 ms after a letter or digit turns the earlier space
            // into a period.
            case 32:
                long pressTime = System.currentTimeMillis();
                if (pressTime-lastPressTime <= DOUBLE_PRESS_INTERVAL) {
                    mHasDoubleClicked = true;
                    // Example: after typing "hi " a quick second space reads "i " as the two
                    // characters before the cursor; 'i' passes isLetter, so the space is deleted
                    // and ". " is committed, giving "hi. ".
                    if(isLetter((String) ic.getTextBeforeCursor(2, 0))){
                        ic.deleteSurroundingText(1, 0);
                        ic.commitText(". ", 1);
                        // Capitalises the next letter after the inserted period; the key labels
                        // are not redrawn here.
                        shift = true;
                    }
                    else {
                        ic.commitText(" ", 1);
                    }


                } else {
                    mHasDoubleClicked = false;
                    ic.commitText(" ", 1);

                }
                // Updated on every space press, so three quick presses compare each press with the
                // one just before it.
                lastPressTime = pressTime;
                break;

            default:
                // The key code is used directly as the character to commit.
                char code = (char) primaryCode;
                if(Character.isLetter(code) && (shift || caps)){
                    code = Character.toUpperCase(code);
                }
                ic.commitText(String.valueOf(code), 1);
                ParseAnalytics.trackEventInBackground("key_pressed");
                // Clears only the one-shot shift; caps stays on, so the labels remain shifted
                // while caps is set.
                if(shift){
                    shift = false;
                    keyboard.setShifted(false);
                    kv.invalidateAllKeys();
                }
        }
    }

    /**
     * Vibrates for 14 ms on every press and hides the key preview popup for space, shift, delete,
     * enter and the layout switch keys.
     */
    @Override public void onPress(int primaryCode) {
        /*This is where we vibrate*/
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        v.vibrate(14);
        if(primaryCode == 32
                || primaryCode == Keyboard.KEYCODE_SHIFT
                || primaryCode == Keyboard.KEYCODE_DELETE
                || primaryCode == -7
                || primaryCode == -8
                || primaryCode == KeyEvent.KEYCODE_ENTER
                || primaryCode == KeyEvent.KEYCODE_SPACE){
            kv.setPreviewEnabled(false);
        }
        else{
            kv.setPreviewEnabled(true);
        }
    }
    /**
     * Applies the same preview rule on release, so the popup state follows the key being released.
     */
    @Override public void onRelease(int primaryCode) {

        if(primaryCode == 32
                || primaryCode == Keyboard.KEYCODE_SHIFT
                || primaryCode == Keyboard.KEYCODE_DELETE
                || primaryCode == -7
                || primaryCode == -8
                || primaryCode == KeyEvent.KEYCODE_ENTER
                || primaryCode == KeyEvent.KEYCODE_SPACE){
            kv.setPreviewEnabled(false);
        }
        else{
            kv.setPreviewEnabled(true);
        }
    }
    @Override public void onText(CharSequence text) {}
    @Override public void swipeLeft() {}
    @Override public void swipeRight() {}
    @Override public void swipeDown() {}
    @Override public void swipeUp() {}
    /**
     * Called each time the keyboard attaches to an editor, so packageid always names the app
     * currently being edited.
     */
    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        packageid = attribute.packageName;
    }

    /**
     * Builds the input view; the keyboard part is returned at once, while the GIF grid is filled
     * later by the asynchronous pack download.
     */
    @Override public View onCreateInputView() {

        // Starts in one-shot shift so the first letter typed is upper case.
        shift = true;

        // Runs before the preferences are read below; sort commits synchronously, so the
        // downloadedEmojis list read later is already in rank order.
        sort();

        // Logs a launch to Parse and a screen view to the application's Google Analytics tracker,
        // which onClick and sendGif reuse.
        Map<String,String> launchParams = new HashMap<String,String>();
        launchParams.put("platform", "keyboard");
        ParseAnalytics.trackEventInBackground("launched", launchParams);

        MogeeApplication application = (MogeeApplication) getApplication();
        mTracker = application.getDefaultTracker();
        String name = "keyboard";
        Log.i("Google Analytics", "Setting screen name:" + name);
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Inflated without a parent because the input method framework attaches the returned view.
        view = getLayoutInflater().inflate(R.layout.mogeekeygrid, null, false);
        mogeeBanner = (RelativeLayout) view.findViewById(R.id.mogeeBanner);

        mWebView = (WebView) view.findViewById(R.id.mogeeWebView);
        ImageView bottomBanner = (ImageView) mogeeBanner.findViewById(R.id.bottomBanner);
        bottomBanner.setImageResource(R.drawable.mogeebanner);

        // Removes the web view and banner so that only the keyboard is left; the banner is
        // appended again at the end, giving the keyboard-first layout.
        viewGroup = (ViewGroup) view;
        viewGroup.removeView(mWebView);
        viewGroup.removeView(mogeeBanner);

        // Creates all three layouts up front so switching layouts never inflates XML again.
        kv = (KeyboardView) view.findViewById(R.id.keyboard);
        keyboard = new Keyboard(this, R.xml.qwerty);
        extra = new Keyboard(this, R.xml.extra);
        extraplus = new Keyboard(this, R.xml.extrasymbols);

        // Create on first run
        sharedPreferences = getSharedPreferences(MyPreferences, Context.MODE_PRIVATE);
        // Empty placeholder until the download callback assigns the real list.
        extras = new ArrayList<String>();
        // Seeds both lists as empty JSON arrays on first run so the Gson reads below never see the
        // empty default.
        if(!sharedPreferences.contains("downloadedPackages")) {
            ArrayList<String> list = new ArrayList<String>();
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            Gson gson = new Gson();
            String json = gson.toJson(list);
            prefsEditor.putString("downloadedPackages", json);
            prefsEditor.commit();
        }
        if(!sharedPreferences.contains("downloadedEmojis")) {
            ArrayList<String> list = new ArrayList<String>();
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            Gson gson = new Gson();
            String json = gson.toJson(list);
            prefsEditor.putString("downloadedEmojis", json);
            prefsEditor.commit();
        }

        // Every pack is unzipped into its own folder below this hidden directory on external
        // storage.
        String packpath = Environment.getExternalStorageDirectory().toString() + File.separator + ".mogeePacks";

        File packdirfile = new File(packpath);

        if (!packdirfile.exists()) {
            packdirfile.mkdirs();
        }

        Gson gson = new Gson();
        String json = sharedPreferences.getString("downloadedPackages", "");
        // Gson turns the stored JSON array into a list of strings, which is used as the exclusion
        // list for the query.
        final ArrayList<String> downloadedPackages = gson.fromJson(json, ArrayList.class);
        // Asks Parse for Android packs in the "Mogees" class whose name is not already recorded as
        // downloaded.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Mogees");
        query.whereNotContainedIn("name", downloadedPackages);
        query.whereEqualTo("OS", "android");

        json = sharedPreferences.getString("downloadedEmojis", "");
        // Paths of all known GIFs; new packs append to it and it becomes extras once every
        // callback has returned.
        final ArrayList<String> downloadedEmojis = gson.fromJson(json, ArrayList.class);
        // Counts finished download callbacks; it is an array so the anonymous callbacks can
        // increment it.
        final int[] ended = {0};

        // If the query returns nothing, or fails and gives a null list, the else branch shows the
        // stored GIFs right away.
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> packageList, ParseException e) {
                if (packageList != null && !packageList.isEmpty()) {
                    for(ParseObject p : packageList) {
                        // Each pack gets a folder named after its Parse object id, for example
                        // .mogeePacks/<objectId>/.
                        final String pDirPath = Environment.getExternalStorageDirectory().toString() + File.separator
                                + ".mogeePacks" + File.separator + p.getObjectId();
                        final File pDirFile = new File(pDirPath);
                        pDirFile.mkdirs();
                        // Assumes every pack has a "mogeeBundle" file holding a zip archive.
                        ParseFile f = (ParseFile) p.get("mogeeBundle");
                        f.getDataInBackground(new GetDataCallback() {
                            public void done(byte[] data, ParseException e) {
                                // When the download fails nothing is unpacked or recorded, but the
                                // callback still counts toward ended below.
                                if (e == null) {
                                    // Remembers the list size so a failed unzip can remove only
                                    // the paths this pack added.
                                    int had = downloadedEmojis.size();
                                    try {
                                        InputStream input = new ByteArrayInputStream(data);
                                        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(input));
                                        ZipEntry ze;
                                        int count;
                                        byte[] buffer = new byte[1024];
                                        // Reads entries in order; each file is copied in 1024-byte
                                        // chunks until the entry's stream ends.
                                        while ((ze = zis.getNextEntry()) != null) {
                                            String filename = ze.getName();
                                            // Skip folder entries and entries that would land outside the package directory
                                            if (ze.isDirectory() || !new File(pDirPath, filename).getCanonicalPath()
                                                    .startsWith(pDirFile.getCanonicalPath() + File.separator)) {
                                                continue;
                                            }
                                            // Creates any nested folders named in the entry before
                                            // writing the file.
                                            new File(pDirPath, filename).getParentFile().mkdirs();
                                            FileOutputStream fout = new FileOutputStream(pDirPath + File.separator + filename);
                                            while ((count = zis.read(buffer)) != -1) {
                                                fout.write(buffer, 0, count);
                                            }
                                            fout.close();
                                            zis.closeEntry();
                                            // Only files with a gif extension become grid entries;
                                            // other files, such as info.json, are stored but not
                                            // listed.
                                            if (filename.substring(filename.lastIndexOf(".") + 1).equals("gif")) {
                                                downloadedEmojis.add(pDirPath + File.separator + filename);
                                            }
                                        }
                                        zis.close();
                                        // The pack name is recorded only after the whole archive
                                        // has unpacked, so a failure leaves it out and the next
                                        // launch queries it again.
                                        downloadedPackages.add((String) p.get("name"));

                                    } catch (Exception ex) {
                                        // A pack that fails to unpack stays unrecorded, without its gifs
                                        Log.e("Unzip", "Could not unpack " + p.get("name"), ex);
                                        // Rolls back this pack's gif paths, for example the size
                                        // goes from 12 back to 10 if two were added before the
                                        // error.
                                        downloadedEmojis.subList(had, downloadedEmojis.size()).clear();
                                    }
                                }

                                // Only the last callback to finish saves both lists and builds the
                                // page; for three packs the page is built when ended reaches 3.
                                if (++ended[0] == packageList.size()) {
                                    SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                                    String json = gson.toJson(downloadedEmojis);
                                    prefsEditor.putString("downloadedEmojis", json);
                                    json = gson.toJson(downloadedPackages);
                                    prefsEditor.putString("downloadedPackages", json);
                                    prefsEditor.commit();
                                    // New gifs end up after the ranked ones because they were
                                    // appended to the already sorted list.
                                    extras = downloadedEmojis;
                                    endOnCreateInputView();
                                }
                            }
                        });
                    }
                }
                else {
                    extras = downloadedEmojis;
                    endOnCreateInputView();
                }
            }
        });

        // Keyboard setup continues while the query runs in the background.
        kv.setKeyboard(keyboard);
        kv.setOnKeyboardActionListener(this);

        abcButton = (Button) mogeeBanner.findViewById(R.id.abc);
        abcButton.setOnClickListener(this);
        shareButton = (Button) mogeeBanner.findViewById(R.id.share);
        shareButton.setOnClickListener(this);
        smileButton = (Button) mogeeBanner.findViewById(R.id.smile);
        smileButton.setOnClickListener(this);
        // The smile button is shown and abc is hidden while the key panel is up; onClick swaps
        // them.
        smileButton.setVisibility(View.VISIBLE);
        abcButton.setVisibility(View.INVISIBLE);

        // Appended after the keyboard so the banner sits below it in the container.
        viewGroup.addView(mogeeBanner);
        // Draws the keys in upper case to match the initial one-shot shift.
        keyboard.setShifted(shift || caps);
        kv.invalidateAllKeys();

        return viewGroup;
    }

    /**
     * Finishes the GIF panel once the pack list is final: it configures the WebView and builds the
     * page.
     */
    private void endOnCreateInputView() {
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Exposes this service to the page as App; only methods marked @JavascriptInterface can be
        // called from it.
        mWebView.addJavascriptInterface(this, "App");

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        // Five columns: for example a 1080-pixel-wide screen gives col_wd 216.
        int col_wd = (int) (width / 5.0);

        loadPage(col_wd);
    }

    /**
     * Picks the system keypress sound by key: space, return (KEYCODE_DONE or code 10), delete, or
     * standard for everything else.
     */
    private void playClick(int keyCode){
        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        switch(keyCode){
            case 32:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR);
                break;
            case Keyboard.KEYCODE_DONE:
            case 10:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_RETURN);
                break;
            case Keyboard.KEYCODE_DELETE:
                am.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
                break;
            default: am.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD);
        }
    }

    /**
     * Builds the grid page from extras; w is the column width in physical pixels, and the page
     * script divides it by devicePixelRatio to get CSS pixels.
     */
    public void loadPage(int w){

        // jQuery and jQuery Mobile load from the app's raw resources; jQuery Mobile provides the
        // swipe event used below.
        String wvData = "<html>" +
                "<head>" +
                "<meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0\">" +
                "<script src='file:///android_res/raw/jquery.js'></script>" +
                "<script src='file:///android_res/raw/jquery_mobile.js'></script>" +
                "</head><body style=\"margin: 0; padding: 0;\">" +
                "<div style='margin-right: auto;margin-left: auto;'>";

        // The loop index becomes the img id, linking each image to its position in extras.
        for(int i=0;i<extras.size();i++) {
            String path = extras.get(i);
            try {
                // Keeps the last two path parts, so "/sdcard/.mogeePacks/abc/9.gif" gives
                // "abc/9.gif", which resolves against the base URL set below.
                int start = path.lastIndexOf("/", (path.lastIndexOf("/")-1));
                String localpath = path.substring(start+1);
                Log.i("Local Path", localpath);
                // Tapping an image calls sendGif with the full path; the path is JSON-quoted and
                // HTML-escaped so it survives inside the onClick attribute.
                wvData = wvData + "<img id='" + i + "' class='mogee' onClick=\"App.sendGif(" + TextUtils.htmlEncode(JSONObject.quote(path)) + ")\" src='" + TextUtils.htmlEncode(localpath) + "' />";
            }
            catch(Exception e) {
            }
        }

        // The script caps each image's width at one column, for example 216/3 = 72 CSS pixels at a
        // pixel ratio of 3, and makes a swipe on an image call sendSecretIfExists with its id.
        wvData = wvData + ("</div>" +
                "<script>" +
                "var elements = document.getElementsByClassName(\"mogee\"); " +
                "for(var i = 0; i<elements.length; i++) { elements[i].style.maxWidth = ("+w+"/window.devicePixelRatio)+'px' } " +
                "document.body.style.display = 'none'; " +
                "document.body.style.display = 'block';" +
                "</script>" +
                "<script> $(function() { " +
                "$(\".mogee\").on(\"swipe\", swipeHandler); " +
                "function swipeHandler(event) { " +
                "App.sendSecretIfExists(event.target.id); " +
                "} }); " +
                "$.mobile.loading().hide();" +
                "</script>" +
                "</body>" +
                "</html>");

        // Base URL for the page, so the relative image paths load from the .mogeePacks folder.
        final String basepath = "file://" + Environment.getExternalStorageDirectory().toString() + File.separator + ".mogeePacks" + File.separator;
        final String fwvd = wvData;
        // Posted to the WebView so the load runs on its thread, since loadPage can be reached from
        // a download callback.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadDataWithBaseURL(basepath, fwvd, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Called from the page when an image is tapped, and from sendSecretIfExists; it sends the file
     * to the app being edited.
     */
    @JavascriptInterface
    public void sendGif(final String fp) {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            // Sends the share only to the app whose editor is active, using the package captured
            // in onStartInput.
            share.setPackage(packageid);
            // Needed because the activity is started from a service context, not from an activity.
            share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            File imageFileToShare = new File(fp);

            Uri uri = Uri.fromFile(imageFileToShare);
            share.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(share);

            // File name without its extension, for example "9" for ".../abc/9.gif"; it is used for
            // the unlock check and the info.json lookup.
            final String filename = fp.substring(fp.lastIndexOf("/")+1, fp.lastIndexOf("."));
            // A path missing from extras, as with the gifs sendSecretIfExists sends, is appended
            // and saved unless its name is "41", which shows the toast.
            if(MainActivity.searchStringList(extras, fp) == -1 && !filename.equals("41")) {
                extras.add(fp);
                Toast.makeText(this, "Secret Mogee Unlocked!",
                        Toast.LENGTH_SHORT).show();
                Gson gson = new Gson();
                // Saves the grown list so it is still there after a restart; the open page is not
                // rebuilt here.
                sharedPreferences.edit().putString("downloadedEmojis", gson.toJson(extras)).apply();
            }

            // Ranking and the info.json lookup run on a separate thread so the file reads stay off
            // the caller's thread.
            new Thread(new Runnable() {
                public void run() {
                    updateRanking(fp);
                    // Falls back to an empty JSON array, so a missing info.json yields an empty
                    // name and no parse error.
                    String infostring = "[]"; // no names when info.json can't be read
                    try {
                        // info.json is read from the same pack folder as the gif.
                        infostring = FileUtils.readFileToString(new File(fp.substring(0, fp.lastIndexOf("/") + 1) + "info.json"));
                    } catch (IOException e) {
                    }
                    String name = "";
                    try {
                        JSONArray info = new JSONArray(infostring);
                        for (int i = 0; i < info.length(); i++) {
                            // Takes the "name" of the entry whose "filename" matches the base
                            // name; if several match, the last one wins.
                            if(((JSONObject)info.get(i)).getString("filename").equals(filename)) {
                                name = ((JSONObject)info.get(i)).getString("name");
                            }
                        }
                    }
                    catch (JSONException e) {
                    } finally {
                        // In finally, so the events are sent even when info.json is malformed,
                        // with whatever name was found so far.
                        Log.e("name", name);
                        Map<String, String> eventParams = new HashMap<String, String>();
                        eventParams.put("name", name);
                        eventParams.put("platform", "keyboard");
                        ParseAnalytics.trackEventInBackground("mogee", eventParams);
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("keyboard")
                                .setAction("mogee")
                                .setLabel(name)
                                .build());
                    }
                }
            }).start();
        }
        catch(Exception e) {

        }
        // Runs even when the share fails, since the catch above swallows the error.
        updateInputViewShown();
    }

    /**
     * True when the first character, lowered, is an ASCII digit or letter a to z; the argument
     * must not be empty or charAt throws.
     */
    public boolean isLetter(String c)
    {
        char l = c.toLowerCase().charAt(0);
        if ((l < ':' && l > '/')
                || (l < '{' && l > '`')) {
            return true;
        }
        return false;
    }

    /**
     * Vibrates for 14 ms, then either commits promotional text, returns to the key panel (abc) or
     * shows the GIF panel (smile), logging each choice.
     */
    public void onClick(View v)
    {

        Vibrator vi = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vi.vibrate(14);


        // Both panel cases clear the container and add the panel before the banner, keeping the
        // banner last.
        switch (v.getId())
        {
            // Inserts the promotional text into the current editor at the cursor.
            case R.id.share:
                getCurrentInputConnection().commitText("Get Mogee Keyboard! keyboard.example/get", 1);
                Map<String,String> shareParams = new HashMap<String,String>();
                shareParams.put("platform", "keyboard");
                ParseAnalytics.trackEventInBackground("share", shareParams);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("keyboard")
                        .setAction("share")
                        .build());
                break;

            // Shows the keys in whatever layout kv had last and swaps which banner button is
            // visible.
            case R.id.abc:
                viewGroup.removeAllViews();
                viewGroup.addView(kv);
                viewGroup.addView(mogeeBanner);
                smileButton.setVisibility(View.VISIBLE);
                abcButton.setVisibility(View.INVISIBLE);
                Map<String,String> abcParams = new HashMap<String,String>();
                abcParams.put("type", "qwerty");
                ParseAnalytics.trackEventInBackground("keyboard", abcParams);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("qwerty")
                        .setAction("keyboard")
                        .build());
                break;

            // Puts the web view in place of the keys; the grid shows its content only after
            // endOnCreateInputView has loaded the page.
            case R.id.smile:
                viewGroup.removeAllViews();
                viewGroup.addView(mWebView);
                viewGroup.addView(mogeeBanner);
                smileButton.setVisibility(View.INVISIBLE);
                abcButton.setVisibility(View.VISIBLE);
                Map<String,String> smileParams = new HashMap<String,String>();
                smileParams.put("type", "mogee");
                ParseAnalytics.trackEventInBackground("keyboard", smileParams);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("mogee")
                        .setAction("keyboard")
                        .build());
                break;
        }
    }

    /**
     * Adds one to the use count for this path in the "ranks" JSON map; counts are kept as strings,
     * for example "2" becomes "3".
     */
    public void updateRanking(String path){
        sharedPreferences = getSharedPreferences(MyPreferences, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(new HashMap<String, String>());
        json = sharedPreferences.getString("ranks", json);
        // Gson reads the map with string values because they were written as strings, which
        // parseInt below relies on.
        HashMap<String, String> hm = gson.fromJson(json, HashMap.class);
        if(!hm.containsKey(path)){
            hm.put(path, Integer.toString(0));
        }
        // A new path is first set to 0 and so ends at 1 after this line.
        hm.put(path, Integer.toString(Integer.parseInt(hm.get(path))+1));
        sharedPreferences.edit().putString("ranks", gson.toJson(hm)).apply();
        Log.i("HashMap", hm.toString());
    }

    public void sort() { // Called when the input view is created; orders emojis by usage rank
        sharedPreferences = getSharedPreferences(MyPreferences, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = gson.toJson(new ArrayList<String>());
        json = sharedPreferences.getString("downloadedEmojis", json);
        extras = gson.fromJson(json, ArrayList.class);
        json = gson.toJson(new HashMap<String, String>());
        json = sharedPreferences.getString("ranks", json);
        HashMap<String, String> hm = gson.fromJson(json, HashMap.class);
        // A selection sort of the ranked paths, highest count first; ties keep the earlier key in
        // front.
        String[] arr = hm.keySet().toArray(new String[hm.size()]);
        for (int i = 0; i < arr.length; i++) {
            int high = i;
            for (int k = i; k < arr.length; k++) {
                if (Integer.parseInt(hm.get(arr[k])) > Integer.parseInt(hm.get(arr[high]))) {
                    high = k;
                }
            }
            String temp = arr[i];
            arr[i] = arr[high];
            arr[high] = temp;
        }
        // pos is the next front slot; each ranked path found in extras is swapped into it.
        int pos = 0;
        for(int i=0; i< arr.length; i++){
            int index = MainActivity.searchStringList(extras, arr[i]);
            if (index == -1) {
                continue;
            }
            // Example: ranks {a:1, b:3} and extras [x, a, b] give the order [b, a]; b swaps with x
            // to form [b, a, x], then a is already at index 1.
            extras.set(index, extras.get(pos));
            extras.set(pos, arr[i]);
            pos++;
        }
        // Saved with commit so the read of downloadedEmojis in onCreateInputView sees the new
        // order.
        sharedPreferences.edit().putString("downloadedEmojis", gson.toJson(extras)).commit();
    }

    /**
     * Called by a swipe on an image with that image's id; certain numbered gifs send a sibling gif
     * from the same folder.
     */
    @JavascriptInterface
    public void sendSecretIfExists(String identifier) {
        int id = Integer.parseInt(identifier);
        // The id must be a valid index into extras, which holds as long as extras has not been
        // reordered since the page was built.
        String path = extras.get(id);
        String filename = path.substring(path.lastIndexOf("/")+1, path.lastIndexOf("."));
        // The file name must be an integer, otherwise parseInt throws.
        int fileid = Integer.parseInt(filename);
        String dirpath = path.substring(0, path.lastIndexOf("/")+1);
        // Swiping 9, 19 or 35 sends 40.gif, 41.gif or 42.gif from the same folder; any other
        // number does nothing.
        switch(fileid){
            case 9:
                sendGif(dirpath + "40.gif");
                break;
            case 19:
                sendGif(dirpath + "41.gif");
                break;
            case 35:
                sendGif(dirpath + "42.gif");
                break;
        }
    }

}
