/*
 * Shows a static FAQ page with a banner, a home button that closes the screen and a share button
 * that opens a system chooser with a promotional text. Opening the screen reports a "faq" screen
 * view to the app's default analytics tracker from a background thread. Share taps log a "share"
 * event to both Parse Analytics and that tracker. The options menu opens the tutorial, another FAQ
 * screen or a feedback email, and logs each choice as a "settings" event.
 */
package com.telradex.mogeeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class FaqScreen extends Activity implements View.OnClickListener {
    TextView question1, answer1;
    TextView question2, answer2;
    TextView question3, answer3;
    TextView question4, answer4;
    Button home;
    ImageView titleImage;
    Button share;
    /**
     * Taken from MogeeApplication in onCreate; onClick sends to it, so clicks rely on onCreate
     * having set it.
     */
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs on the UI thread, so runOnUiThread runs this block at once instead of
        // queueing it. The layout is therefore in place before findViewById looks up the home and
        // share buttons below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setContentView(R.layout.faqscreen);
                question1 = (TextView) findViewById(R.id.question1);
                answer1 = (TextView) findViewById(R.id.answer1);
                question2 = (TextView) findViewById(R.id.question2);
                answer2 = (TextView) findViewById(R.id.answer2);
                question4 = (TextView) findViewById(R.id.question4);
                answer4 = (TextView) findViewById(R.id.answer4);
                titleImage = (ImageView) findViewById(R.id.titleImage);
                titleImage.setImageResource(R.drawable.mogeebanner);
            }
        });
        home = (Button) findViewById(R.id.home);
        home.setOnClickListener(this);
        share = (Button) findViewById(R.id.share);
        share.setOnClickListener(this);

        // The cast only succeeds when the app's application class is MogeeApplication; otherwise
        // it throws ClassCastException.
        MogeeApplication application = (MogeeApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The screen-view hit is built and sent off the UI thread. mTracker is already set when
        // the thread starts, because the assignment above runs first.
        new Thread(new Runnable() {
            public void run() {
                String name = "faq";
                Log.i("Google Analytics", "Setting screen name:" + name);
                mTracker.setScreenName(name);
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Only home and share are registered with this listener; any other id falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.home:
                finish();
                break;
            case R.id.share:
                sendLink();
                // A share is counted twice: once in Parse Analytics with the dimension
                // platform=app, and once as an app/share event on the tracker.
                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("platform", "app");
                ParseAnalytics.trackEventInBackground("share", dimensions);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("app")
                        .setAction("share")
                        .build());
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        // Each recognised item starts its screen or chooser, then logs a "settings" event whose
        // "button" dimension names the item. Unmatched ids do nothing but still return true, which
        // marks the item as handled.
        switch (item.getItemId()) {
            case R.id.tutorial:
                intent = new Intent(getApplicationContext(), TutorialScreen.class);
                startActivity(intent);
                Map<String, String> dimensions = new HashMap<String, String>();
                dimensions.put("button", "tutorial");
                ParseAnalytics.trackEventInBackground("settings", dimensions);
                break;
            case R.id.faq:
                // Starts a fresh FaqScreen on top of this one rather than reusing the current
                // instance.
                Intent faqScreenShow = new Intent(getApplicationContext(),
                        FaqScreen.class);
                startActivity(faqScreenShow);
                Map<String, String> dimensions2 = new HashMap<String, String>();
                dimensions2.put("button", "faq");
                ParseAnalytics.trackEventInBackground("settings", dimensions2);
                break;
            case R.id.feedback:
                // The message/rfc822 type limits the chooser to apps that handle email; the
                // recipient and subject are prefilled.
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"feedback@app.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Mogee Feedback");
                startActivity(Intent.createChooser(email, "Send Email"));
                Map<String, String> dimensions3 = new HashMap<String, String>();
                dimensions3.put("button", "feedback");
                ParseAnalytics.trackEventInBackground("settings", dimensions3);
                break;
        }
        return true;
    }

    /**
     * Opens a chooser to share the plain-text promotion; nothing is logged here, because the
     * caller does the tracking.
     */
    private void sendLink() {
        Intent i = new Intent(Intent.ACTION_SEND);
        String sharebody = "Get Mogee Keyboard! app.example/get";
        i.putExtra(Intent.EXTRA_TEXT, sharebody);
        i.setType("text/plain");
        startActivity(Intent.createChooser(i, "Share Mogee App!"));
    }
}
