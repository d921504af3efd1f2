/*
 * Shows the tutorial screen and wires its three buttons to one click handler: share a text link,
 * close the screen, or open the system keyboard picker. On creation it reports a "tutorial" screen
 * view to the Google Analytics tracker held by the application object. Share clicks and each
 * options-menu choice are also recorded as Parse Analytics events. The menu reopens the tutorial,
 * opens the FAQ screen, or starts a feedback email.
 */
package com.telradex.mogeeapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseAnalytics;

import java.util.HashMap;
import java.util.Map;

public class TutorialScreen extends Activity implements View.OnClickListener {

    Button share,home,keyboardtut;
    TextView tutorialText,shareText,line1,line2,line3,line4;
    ImageView titleImage;
    /**
     * Assigned in onCreate, so it is set before any click or menu handler that sends hits with it.
     */
    private Tracker mTracker;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorialscreen);

        tutorialText = (TextView)findViewById(R.id.tutorialText);
        shareText = (TextView)findViewById(R.id.shareText);
        line1 = (TextView)findViewById(R.id.line1);
        line2 = (TextView)findViewById(R.id.line2);
        line3 = (TextView)findViewById(R.id.line3);
        line4 = (TextView)findViewById(R.id.line4);


        titleImage = (ImageView)findViewById(R.id.titleImage);
        titleImage.setImageResource(R.drawable.mogeebanner);


        home = (Button) findViewById(R.id.home);
        home.setOnClickListener(this);

        share = (Button) findViewById(R.id.share);
        share.setOnClickListener(this);

        keyboardtut = (Button) findViewById(R.id.keyboardtut);
        keyboardtut.setOnClickListener(this);

        // The cast requires the app's Application class to be MogeeApplication, otherwise a
        // ClassCastException is thrown here.
        MogeeApplication application = (MogeeApplication) getApplication();
        mTracker = application.getDefaultTracker();

        String name = "tutorial";
        Log.i("Google Analytics", "Setting screen name:" + name);

        // The screen name is set on the tracker before sending, so this screen-view hit is
        // labelled "tutorial".
        mTracker.setScreenName(name);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Handles all three buttons registered in onCreate, and a view with any other id falls through
     * the switch and does nothing.
     */
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.share:
                sendLink();
                Map<String, String> dimensions1 = new HashMap<String, String>();
                dimensions1.put("platform", "app");
                // startActivity returns at once, so these events are logged as soon as the chooser
                // opens, even if the user then cancels the share.
                ParseAnalytics.trackEventInBackground("share", dimensions1);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("app")
                        .setAction("share")
                        .build());
                break;

            case R.id.home:
                // Closes this screen, and the activity below it in the back stack shows again.
                finish();
                break;

            case R.id.keyboardtut:
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        INPUT_METHOD_SERVICE);
                // Only opens the system dialog; the user chooses the keyboard there.
                imm.showInputMethodPicker();
                Log.i("hi","hi");
                break;

        }

    }

    private void sendLink(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        String link = "Get Mogee Keyboard! download.example/getapp";
        intent.putExtra(Intent.EXTRA_TEXT, link);
        intent.setType("text/plain");
        // Wrapping the intent in a chooser makes the system ask which app to share with every time
        // instead of reusing a default.
        startActivity(Intent.createChooser(intent, "Share Mogee App!"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A new map is built in each case, so every "settings" event carries only the one "button"
        // value for the chosen item.
        Map<String, String> dimensions2;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.tutorial:
                Intent tutorialScreenShow = new Intent(getApplicationContext(), TutorialScreen.class); //Show tutorial instructions again
                startActivity(tutorialScreenShow);
                dimensions2 = new HashMap<String, String>();
                dimensions2.put("button", "tutorial");
                ParseAnalytics.trackEventInBackground("settings",dimensions2);

                break;

            case R.id.faq:

                Intent faqScreenShow = new Intent(getApplicationContext(), FaqScreen.class); //Show FAQ screen
                startActivity(faqScreenShow);
                dimensions2 = new HashMap<String, String>();
                dimensions2.put("button", "faq");
                ParseAnalytics.trackEventInBackground("settings", dimensions2);

                break;

            case R.id.feedback:

                Intent email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type keeps the chooser to apps that handle email messages.
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL,
                        new String[] { "feedback@app.example" });
                email.putExtra(Intent.EXTRA_SUBJECT, "Mogee Feedback");
                startActivity(Intent.createChooser(email, "Send Email"));
                dimensions2 = new HashMap<String, String>();
                dimensions2.put("button", "feedback");
                ParseAnalytics.trackEventInBackground("settings", dimensions2);

                break;

            default:

                break;
        }
        // Returns true for every item, including unknown ids, so each selection counts as handled
        // here.
        return true;
    }
}
