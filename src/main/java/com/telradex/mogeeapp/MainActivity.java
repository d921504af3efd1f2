/*
 * Runs the main screen: a WebView grid of downloaded GIF files whose taps and swipes call back
 * into this activity through a JavaScript bridge named App, which shares the chosen file and logs
 * analytics events. onCreate must call sort before loadPage, so the saved path list, reordered by
 * per-path send counts, sets the order of the page. sendGif raises those counts on a background
 * thread, so a new order shows only on a later launch. One preferences file holds the path list,
 * the counts and three counters (opens, sends, prompts) that decide whether pleaseRate shows the
 * like/dislike prompt, which onClick then leads to a rating or feedback step.
 */
package com.telradex.mogeeapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * File paths of the downloaded GIFs in display order, kept as a JSON array under
     * "downloadedEmojis"; an img element's id in the page is its index here.
     */
    public ArrayList<String> extras;
    /**
     * Screen size in pixels, filled by loadPage from the default display.
     */
    public int width;
    public int height;
    ArrayList<String> abc;
    Button like;
    Button dislike;
    Button yesFeedback;
    Button noFeedback;
    Button yesRate;
    Button noRate;
    Button copy;
    Button settings;
    /**
     * sharedPreferences, sendPreferences and askPreferences all open the same "MyPrefs" file, so
     * each key has a single stored value whichever field writes it.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences sendPreferences;
    SharedPreferences.Editor editor;

    private int ranking;
    private TextView questions;
    private Tracker mTracker;
    private View mogeeView;
    private ViewGroup viewGroup;
    private RelativeLayout mogeeAppBanner;
    private RelativeLayout textlessAppBanner;
    Button store;
    SharedPreferences rankPreferences;
    SharedPreferences askPreferences;
    /**
     * Count of launches, raised and committed on every onCreate before pleaseRate reads it.
     */
    private int numOpens;
    /**
     * Count of GIFs shared through sendGif; pleaseRate compares it with its threshold.
     */
    private int numSent;

    /**
     * Count of rating prompts already shown; pleaseRate raises it each time it shows one and stops
     * after three.
     */
    private int numAsks;
    /**
     * Static handle to the latest instance, set at the start of onCreate.
     */
    public static MainActivity thisact;
    ImageView ratingBackground;

    public WebView mWebView;
    public static final String MyPreferences = "MyPrefs";
    public static final String size = "sizeChanger";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisact = this;
        // Must run before loadPage so the path list is already in ranked order when the page is
        // built.
        sort();
        // onCreate runs on the UI thread, so runOnUiThread runs this block at once, and
        // setContentView is done before the findViewById calls below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mogeeView = getLayoutInflater().inflate(R.layout.activity_main, null, false);
                Log.e("IsItNull", "mogeeView " + (mogeeView == null) + "");
                mogeeAppBanner = (RelativeLayout) mogeeView.findViewById(R.id.mogeeAppBanner);
                ((ImageView) mogeeAppBanner.findViewById(R.id.titleImage)).setImageResource(R.drawable.mogeebanner);
                textlessAppBanner = (RelativeLayout) mogeeView.findViewById(R.id.textlessAppBanner);
                ((ImageView) textlessAppBanner.findViewById(R.id.noMogee)).setImageResource(R.drawable.titleimage);
                mWebView = (WebView) mogeeView.findViewById(R.id.mogeeWebView);
                viewGroup = (ViewGroup) mogeeView;
                abc = new ArrayList<String>();
                questions = (TextView) mogeeView.findViewById(R.id.questions);
                Log.e("IsItNull", "questions " + (viewGroup == null) + "");
                // All three children are detached and only the title banner and the WebView are
                // added back, in that order, so the text-free banner is left out of the shown
                // tree.
                viewGroup.removeView(mogeeAppBanner);
                viewGroup.removeView(textlessAppBanner);
                viewGroup.removeView(mWebView);
                viewGroup.addView(mogeeAppBanner);
                viewGroup.addView(mWebView);
                setContentView(viewGroup);
            }
        });
        sharedPreferences = getSharedPreferences(MyPreferences, MODE_PRIVATE);

        copy = (Button) findViewById(R.id.copy);
        copy.setOnClickListener(this);
        store = (Button) findViewById(R.id.store);
        store.setOnClickListener(this);
        settings = (Button) findViewById(R.id.settings);
        settings.setOnClickListener(this);
        like = (Button) mogeeAppBanner.findViewById(R.id.like);
        like.setOnClickListener(this);
        dislike = (Button) mogeeAppBanner.findViewById(R.id.dislike);
        dislike.setOnClickListener(this);
        yesFeedback = (Button) mogeeAppBanner.findViewById(R.id.yesfeedback);
        yesFeedback.setOnClickListener(this);
        noFeedback = (Button) mogeeAppBanner.findViewById(R.id.nofeedback);
        noFeedback.setOnClickListener(this);
        yesRate = (Button) mogeeAppBanner.findViewById(R.id.yesrate);
        yesRate.setOnClickListener(this);
        noRate = (Button) mogeeAppBanner.findViewById(R.id.norate);
        noRate.setOnClickListener(this);
        sharedPreferences = getSharedPreferences(MyPreferences, MODE_PRIVATE);
        numOpens = sharedPreferences.getInt("numOpens", 0);
        numOpens++;
        // commit writes synchronously, so the raised count is stored before pleaseRate checks it
        // at the end of onCreate.
        sharedPreferences.edit().putInt("numOpens", numOpens).commit();
        Log.e("numOpens", numOpens + "");
        sendPreferences = getSharedPreferences(MyPreferences, MODE_PRIVATE);
        numSent = sendPreferences.getInt("numSent", 0);
        askPreferences = getSharedPreferences(MyPreferences, MODE_PRIVATE);
        numAsks = askPreferences.getInt("numAsks", 0);
        // Prompt buttons start hidden; pleaseRate and the like/dislike cases of onClick reveal
        // them.
        like.setVisibility(View.INVISIBLE);
        dislike.setVisibility(View.INVISIBLE);
        yesRate.setVisibility(View.INVISIBLE);
        yesFeedback.setVisibility(View.INVISIBLE);
        noRate.setVisibility(View.INVISIBLE);
        noFeedback.setVisibility(View.INVISIBLE);
        Gson gson = new Gson();

        // Gson returns null for a null string, so a first launch with no saved list falls into the
        // empty-list branch below.
        extras = gson.fromJson(sharedPreferences.getString("downloadedEmojis", null), ArrayList.class);
        if (extras == null) {
            extras = new ArrayList<String>();
        }
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Exposes this activity to page scripts as "App"; only methods marked @JavascriptInterface
        // (sendGif, sendSecretIfExists) can be called from the page.
        mWebView.addJavascriptInterface(this, "App");
        loadPage();

        Map<String, String> dimensions = new HashMap<String, String>();
        dimensions.put("platform", "app");
        // Send the dimensions to Parse along with the 'launched' event
        ParseAnalytics.trackAppOpenedInBackground(getIntent());
        ParseAnalytics.trackEventInBackground("launched", dimensions);

        FacebookSdk.sdkInitialize(getApplicationContext());
        ParseFacebookUtils.initialize(getApplicationContext());
        // Subscribes to the empty-named channel, which the log below reports as the broadcast
        // channel; the result only goes to the log.
        ParsePush.subscribeInBackground("", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });
        // The tracker comes from the application object, so the manifest must name
        // MogeeApplication as the application class or this cast throws.
        MogeeApplication application = (MogeeApplication) getApplication();
        mTracker = application.getDefaultTracker();


        String name = "app";
        Log.i("Google Analytics", "Setting screen name:" + name);
        mTracker.setScreenName(name);


        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Called last so the counters and the banner views it uses are all set up.
        pleaseRate();
    }

    @Override
    public void onClick(View v) {
        ParseFacebookUtils.initialize(getApplicationContext());
        switch(v.getId()){
            case R.id.copy:
                sendLink();
                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("platform", "app");
                // Send the dimensions to Parse along with the 'share' event
                ParseAnalytics.trackEventInBackground("share", dimensions);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("app")
                        .setAction("share")
                        .build());
                break;
            case R.id.store:
                // Already on the UI thread, so this runs at once; FLAG_ACTIVITY_CLEAR_TOP reuses a
                // MogeeStore instance already in the back stack rather than stacking another.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), MogeeStore.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                Map<String, String> dimensions3 = new HashMap<String, String>();
                dimensions3.put("button", "store");
                ParseAnalytics.trackEventInBackground("settings", dimensions3);
                break;
            case R.id.settings:
                // The popup is anchored to the settings button and shares R.menu.main with the
                // options menu, so both handle the same three item ids.
                PopupMenu popup = new PopupMenu(this, settings);
                popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.tutorial:
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(getApplicationContext(), TutorialScreen.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                                Map<String, String> dimensions = new HashMap<String, String>();
                                dimensions.put("button", "tutorial");
                                ParseAnalytics.trackEventInBackground("settings", dimensions);
                                break;
                            case R.id.faq:
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Intent faqScreenShow = new Intent(getApplicationContext(), FaqScreen.class);
                                        faqScreenShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(faqScreenShow);
                                    }
                                });
                                Map<String, String> dimensions2 = new HashMap<String, String>();
                                dimensions2.put("button", "faq");
                                ParseAnalytics.trackEventInBackground("settings", dimensions2);
                                break;
                            // Opens an email chooser with a preset recipient and subject, then
                            // logs both a 'settings' and a 'feedback' event, one more than
                            // onOptionsItemSelected sends for the same item.
                            case R.id.feedback:
                                Intent email = new Intent(Intent.ACTION_SEND);
                                email.setType("message/rfc822");
                                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mogee.example"});
                                email.putExtra(Intent.EXTRA_SUBJECT, "Mogee Feedback");

                                startActivity(Intent.createChooser(email, "Send Email"));
                                Map<String, String> dimensions3 = new HashMap<String, String>();
                                dimensions3.put("button", "feedback");
                                ParseAnalytics.trackEventInBackground("settings", dimensions3);
                                Map<String, String> dimensions4 = new HashMap<String, String>();
                                dimensions4.put("action", "give_feedback");
                                ParseAnalytics.trackEventInBackground("feedback", dimensions4);
                                break;
                        }
                        // Returns true for every item, ids not listed included, so the popup
                        // always treats the click as handled.
                        return true;
                    }
                });

                popup.show();
                break;
            // First answer: "like" swaps the like/dislike pair for the rate yes/no pair under a
            // new question.
            case R.id.like:
                questions.setText("Want to rate us?");
                yesRate.setVisibility(View.VISIBLE);
                noRate.setVisibility(View.VISIBLE);
                like.setVisibility(View.INVISIBLE);
                dislike.setVisibility(View.INVISIBLE);
                break;
            // First answer: "dislike" swaps the pair for the feedback yes/no pair instead.
            case R.id.dislike:
                questions.setText("Can we get feedback?");
                yesFeedback.setVisibility(View.VISIBLE);
                noFeedback.setVisibility(View.VISIBLE);
                like.setVisibility(View.INVISIBLE);
                dislike.setVisibility(View.INVISIBLE);
                break;
            // Each of the four final answers removes the question text, restores the standard
            // banner image and shows copy, settings and store again, ending the prompt until
            // pleaseRate next shows it.
            case R.id.yesfeedback:
                Intent emails = new Intent(Intent.ACTION_SEND);
                emails.setType("message/rfc822");
                emails.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mogee.example"});
                emails.putExtra(Intent.EXTRA_SUBJECT, "Mogee Feedback");
                mogeeAppBanner.removeView(questions);
                ((ImageView) mogeeAppBanner.findViewById(R.id.titleImage)).setImageResource(R.drawable.mogeebanner);
                yesFeedback.setVisibility(View.INVISIBLE);
                noFeedback.setVisibility(View.INVISIBLE);
                copy.setVisibility(View.VISIBLE);
                settings.setVisibility(View.VISIBLE);
                store.setVisibility(View.VISIBLE);
                startActivity(Intent.createChooser(emails, "Send Email"));
                Map<String, String> dimensions7 = new HashMap<String, String>();
                dimensions7.put("action", "give_feedback");
                ParseAnalytics.trackEventInBackground("feedback", dimensions7);

                break;
            case R.id.nofeedback:
                mogeeAppBanner.removeView(questions);
                ((ImageView) mogeeAppBanner.findViewById(R.id.titleImage)).setImageResource(R.drawable.mogeebanner);
                yesFeedback.setVisibility(View.INVISIBLE);
                noFeedback.setVisibility(View.INVISIBLE);
                copy.setVisibility(View.VISIBLE);
                settings.setVisibility(View.VISIBLE);
                store.setVisibility(View.VISIBLE);
                Map<String, String> dimensions8 = new HashMap<String, String>();
                dimensions8.put("action", "no_thanks");
                ParseAnalytics.trackEventInBackground("feedback", dimensions8);
                break;
            case R.id.yesrate:
                // Opens the store listing for this package through the market scheme;
                // startActivity throws ActivityNotFoundException if no app handles that scheme.
                Intent rateit = new Intent(Intent.ACTION_VIEW);
                yesRate.setVisibility(View.INVISIBLE);
                noRate.setVisibility(View.INVISIBLE);
                copy.setVisibility(View.VISIBLE);
                settings.setVisibility(View.VISIBLE);
                store.setVisibility(View.VISIBLE);
                // The button hiding and showing around this step is repeated unchanged; doing it
                // once more has no extra effect.
                mogeeAppBanner.removeView(questions);
                ((ImageView) mogeeAppBanner.findViewById(R.id.titleImage)).setImageResource(R.drawable.mogeebanner);
                yesRate.setVisibility(View.INVISIBLE);
                noRate.setVisibility(View.INVISIBLE);
                copy.setVisibility(View.VISIBLE);
                settings.setVisibility(View.VISIBLE);
                store.setVisibility(View.VISIBLE);
                rateit.setData(Uri.parse("market://details?id=com.telradex.mogeeapp"));
                startActivity(rateit);
                Map<String, String> dimensions5 = new HashMap<String, String>();
                dimensions5.put("action", "rate_mogee");
                ParseAnalytics.trackEventInBackground("rate", dimensions5);
                break;

            case R.id.norate:
                mogeeAppBanner.removeView(questions);
                ((ImageView) mogeeAppBanner.findViewById(R.id.titleImage)).setImageResource(R.drawable.mogeebanner);
                yesRate.setVisibility(View.INVISIBLE);
                noRate.setVisibility(View.INVISIBLE);
                copy.setVisibility(View.VISIBLE);
                settings.setVisibility(View.VISIBLE);
                store.setVisibility(View.VISIBLE);
                Map<String, String> dimensions6 = new HashMap<String, String>();
                dimensions6.put("action", "no_thanks");
                ParseAnalytics.trackEventInBackground("rate", dimensions6);
                break;
        }
    }


    @Override
    public void onLowMemory() {
        Runtime.getRuntime().gc();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case R.id.tutorial:
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), TutorialScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("button", "tutorial");
                ParseAnalytics.trackEventInBackground("settings", dimensions);
                break;
            case R.id.faq:
                runOnUiThread(new Runnable() {
                    public void run() {
                        Intent faqScreenShow = new Intent(getApplicationContext(), FaqScreen.class);
                        faqScreenShow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(faqScreenShow);
                    }
                });
                Map<String, String> dimensions2 = new HashMap<String, String>();
                dimensions2.put("button", "faq");
                ParseAnalytics.trackEventInBackground("settings", dimensions2);
                break;
            case R.id.feedback:
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mogee.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Mogee Feedback");

                startActivity(Intent.createChooser(email, "Send Email"));
                Map<String, String> dimensions3 = new HashMap<String, String>();
                dimensions3.put("button", "feedback");
                ParseAnalytics.trackEventInBackground("settings", dimensions3);
                break;
            default:

        }
        return true;
    }

    @JavascriptInterface
    public void sendGif(String url) {
        Intent gifShareIntent = new Intent(Intent.ACTION_SEND);
        gifShareIntent.setType("image/*");
        File imageFileToShare = new File(url);
        Uri uri = Uri.fromFile(imageFileToShare);
        gifShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(gifShareIntent, "Send a Mogee!"));


        numSent++;
        // apply saves in the background; the in-memory numSent is what pleaseRate compares on the
        // next launch after onCreate reloads it.
        sendPreferences.edit().putInt("numSent", numSent).apply();
        Log.e("numSent", numSent + "");
        // Base name between the last "/" and the last "."; for "/x/pack/9.gif" it is "9", matched
        // against info.json entries below.
        final String filename = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
        // A path not yet in the list is added and saved, which also adds it to the page on the
        // next loadPage; a path whose base name is "41" is never added.
        if (searchStringList(extras, url) == -1 && !filename.equals("41")) {
            extras.add(url);
            Toast.makeText(this, "Secret Mogee Unlocked!", Toast.LENGTH_SHORT).show();
            Gson gson = new Gson();


            sharedPreferences.edit().putString("downloadedEmojis", gson.toJson(extras)).apply();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the UI thread so reading the file and rewriting the ranks map don't
                // hold up the share chooser.
                updateRanking(url);
                String infostring = "[]"; // no names when info.json can't be read
                try {
                    // info.json is read from the same folder as the GIF; for "/x/pack/9.gif" that
                    // is "/x/pack/info.json".
                    infostring = FileUtils.readFileToString(new File(url.substring(0, url.lastIndexOf("/") + 1) + "info.json"));
                } catch (IOException e) {
                }

                String name = "";
                try {
                    JSONArray info = new JSONArray(infostring);
                    // The loop does not stop at a match, so if several entries share the filename
                    // the last one's name is used.
                    for (int i = 0; i < info.length(); i++) {
                        if (((JSONObject) info.get(i)).getString("filename").equals(filename)) {
                            name = ((JSONObject) info.get(i)).getString("name");
                        }
                    }
                } catch (JSONException e) {
                    // The finally block still runs after this return, so the event is sent even on
                    // bad JSON, with the name found so far or "".
                    return;
                } finally {
                    Log.e("name", name);
                    Map<String, String> dimensions = new HashMap<String, String>();
                    dimensions.put("name", name);
                    dimensions.put("platform", "app");
                    // Send the dimensions to Parse along with the 'mogee' event
                    ParseAnalytics.trackEventInBackground("mogee", dimensions);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("app")
                            .setAction("mogee")
                            .setLabel(name)
                            .build());
                }
            }
        }).start();
    }

    @JavascriptInterface
    public void sendSecretIfExists(String identifier) {
        int id = Integer.parseInt(identifier);
        String extra = extras.get(id);
        String filename = extra.substring(extra.lastIndexOf("/") + 1, extra.lastIndexOf("."));
        int secret = Integer.parseInt(filename);
        String path = extra.substring(0, extra.lastIndexOf("/") + 1);
        switch (secret) {
            case 9:
                sendGif(path + "40.gif");
                break;
            case 19:
                sendGif(path + "41.gif");
                break;
            case 35:
                sendGif(path + "42.gif");
                break;
            default:
                break;
        }

    }

    /**
     * Shares a fixed text message with the app link through a plain-text chooser.
     */
    private void sendLink() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String msg = "Get Mogee Keyboard! mogee.example/getmogee";
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share Mogee App!"));
    }


    private void pleaseRate() {
        // All three counts must pass: with numAsks 0, numSent 7 and numOpens 5 the prompt shows,
        // but numSent 6 or numOpens 4 keeps it hidden. The single & evaluates all three, with the
        // same result here as &&.
        if (numAsks < 3 & numSent > 6 & numOpens > 4) {

            // The Handler is built on the UI thread inside onCreate, so the delayed block runs
            // there 2000 ms later, after the layout is in place.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    settings.setVisibility(View.INVISIBLE);
                    copy.setVisibility(View.INVISIBLE);
                    store.setVisibility(View.INVISIBLE);
                    like.setVisibility(View.VISIBLE);
                    dislike.setVisibility(View.VISIBLE);
                    // The question view is removed from both banners before being added, so it has
                    // a single parent whichever banner held it; addView throws if the child still
                    // has one.
                    mogeeAppBanner.removeView(questions);
                    textlessAppBanner.removeView(questions);
                    mogeeAppBanner.addView(questions);
                    ((ImageView) mogeeAppBanner.findViewById(R.id.titleImage)).setImageResource(R.drawable.titleimage);
                    questions.setText("Hey! How do you like Mogee?");
                    numAsks++;
                    // numAsks is stored when the prompt appears, not when it is answered, so three
                    // showings end the prompts even if none was answered.
                    askPreferences.edit().putInt("numAsks", numAsks).commit();
                    Log.e("numAsks", "numAsks = " + numAsks);
                }
            }, 2000);


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands activity results to Parse's Facebook helper so a login flow it started can finish.
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Raises the send count for one path in the "ranks" map, a JSON object of path to count text.
     * For a path sent for the first time, "0" is put in and then raised to "1"; a stored "4"
     * becomes "5". sort reads these counts on the next launch.
     */
    public void updateRanking(String path) {
        sharedPreferences = getSharedPreferences(MyPreferences, MODE_PRIVATE);
        Gson gson = new Gson();
        // Counts are stored as strings, so Gson with the raw HashMap type gives String values that
        // parseInt can read.
        HashMap<String, String> hm = gson.fromJson(sharedPreferences.getString("ranks", gson.toJson(new HashMap<String, String>())), HashMap.class);
        if (!hm.containsKey(path)) {
            hm.put(path, Integer.toString(0));
        }
        hm.put(path, Integer.toString(Integer.parseInt(hm.get(path)) + 1));
        sharedPreferences.edit().putString("ranks", gson.toJson(hm)).apply();
        Log.i("HashMap", hm.toString());
    }

    /**
     * Reorders extras so ranked paths come first by descending send count, keeping the rest in
     * their relative order after them, then saves the list.
     */
    public void sort() {
        sharedPreferences = getSharedPreferences(MyPreferences, MODE_PRIVATE);
        Gson gson = new Gson();
        extras = gson.fromJson(sharedPreferences.getString("downloadedEmojis", gson.toJson(new ArrayList<String>())), ArrayList.class);
        HashMap<String, String> hm = gson.fromJson(sharedPreferences.getString("ranks", gson.toJson(new HashMap<String, String>())), HashMap.class);
        String[] arr = hm.keySet().toArray(new String[hm.size()]);
        // Selection sort, highest count first: each pass finds the largest count in arr[i..] and
        // swaps it into position i. Equal counts keep the first one found.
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
        // Ranked paths that are not in the list (e.g. the excluded secret) are skipped
        int pos = 0;
        // Each ranked path is swapped into the next front slot. With ranks {a:3, b:5} and extras
        // [c, a, b], arr is [b, a]; b at index 2 swaps with slot 0 giving [b, a, c], then a is
        // already at slot 1.
        for (int i = 0; i < arr.length; i++) {
            int index = MainActivity.searchStringList(extras, arr[i]);
            if (index == -1) {
                continue;
            }
            extras.set(index, extras.get(pos));
            extras.set(pos, arr[i]);
            pos++;
        }
        // commit is synchronous, so the reordered list is stored before onCreate and loadPage read
        // "downloadedEmojis" again.
        sharedPreferences.edit().putString("downloadedEmojis", gson.toJson(extras)).commit();
    }

    /**
     * Linear scan that keeps the last matching index, or -1 when there is no match or the list is
     * empty; a null element makes equals throw.
     */
    public static int searchStringList(ArrayList<String> arr, String v) {
        int theReturn = -1;
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).equals(v)) {
                theReturn = i;
            }
        }
        return theReturn;
    }

    /**
     * Builds the whole grid page as one HTML string from extras and loads it into the WebView,
     * relative to the .mogeePacks folder on external storage.
     */
    public void loadPage() {
        sharedPreferences = getSharedPreferences(MyPreferences, MODE_PRIVATE);
        Gson gson = new Gson();
        if (sharedPreferences.getString("downloadedEmojis", null) != null) {
            extras = gson.fromJson(sharedPreferences.getString("downloadedEmojis", null), ArrayList.class);
        } else {
            extras = new ArrayList<String>();
        }
        String wvData;
        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        // A quarter of the screen width in device pixels; the page script divides it by
        // devicePixelRatio, so for width 1080 at ratio 3 each image is capped at 90 CSS pixels,
        // about four per row.
        int w = (int) (width / 4f);
        wvData = "<html><head><meta name=\"viewport\" content=\"width=device-width, minimum-scale=1.0\"><script src='file:///android_res/raw/jquery.js'></script><script src='file:///android_res/raw/jquery_mobile.js'></script></head><body style=\"margin: 0; padding: 0;\"><div style='margin-right: auto;margin-left: auto;'>";

        for (int i = 0; i < extras.size(); i++) {
            String path = extras.get(i);
            try {
                // Keeps the last two path parts, folder and file, so "/x/pack/9.gif" gives
                // "pack/9.gif", which the base URL below resolves inside .mogeePacks.
                String localpath = path.substring(path.lastIndexOf("/", path.lastIndexOf("/") - 1) + 1);
                Log.i("Local Path", localpath);
                // The full path goes in data-path for the tap callback and the index goes in id
                // for the swipe callback; both values are HTML-escaped before being placed in
                // single-quoted attributes.
                wvData += "<img id='" + i + "' class='mogee' data-path='" + TextUtils.htmlEncode(path) + "' onClick=\"App.sendGif(this.getAttribute('data-path'))\" src='" + TextUtils.htmlEncode(localpath) + "' />";

            } catch (Exception e) {
            }
        }
        // Sets each image's maximum width and then toggles body display. The second script binds
        // the jQuery Mobile swipe event to every image and sends the swiped element's id to
        // sendSecretIfExists.
        wvData += "</div><script>var elements = document.getElementsByClassName(\"mogee\"); for(var i = 0; i<elements.length; i++) { elements[i].style.maxWidth = (" + w + "/window.devicePixelRatio)+'px' } document.body.style.display = 'none'; document.body.style.display = 'block';</script>"
                + "<script> $(function() { $(\".mogee\").on(\"swipe\", swipeHandler); function swipeHandler(event) { App.sendSecretIfExists(event.target.id); } }); $.mobile.loading().hide();</script>"
                + "</body></html>";

        // The base URL is the .mogeePacks folder on external storage with a trailing separator, so
        // the relative img sources resolve to files there; the jQuery scripts load from the app's
        // raw resources by absolute file URL.
        final String basepath = "file://" + Environment.getExternalStorageDirectory().toString() + File.separator + ".mogeePacks" + File.separator;
        final String fwvd = wvData;
        // Posted to the WebView's queue so loading happens on the UI thread after the view is
        // attached.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadDataWithBaseURL(basepath, fwvd, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Returns the last object in the JSON array text whose string field named by index equals
     * value. Text that isn't an array, an element without that field, or no match at all each
     * gives a new empty object, so callers never get null.
     */
    public static JSONObject searchForJSONObject(String index, String value, String jsonstring) {
        JSONObject theReturn;
        try {
            JSONArray json = new JSONArray(jsonstring);
            int returnIndex = -1; // json.get(-1) throws, so no match gives the empty object
            for (int i = 0; i < json.length(); i++) {
                if (((JSONObject) json.get(i)).getString(index).equals(value)) {
                    returnIndex = i;
                }
            }
            theReturn = (JSONObject) json.get(returnIndex);
        } catch (JSONException e) {
            theReturn = new JSONObject();
        }
        return theReturn;
    }
}
