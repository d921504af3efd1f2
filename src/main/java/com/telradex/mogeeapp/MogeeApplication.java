/*
 * Sets up process-wide services when the app starts. onCreate reads the server URL from the
 * manifest meta-data and initialises Parse with it before any screen runs. getDefaultTracker
 * builds one Analytics tracker on first use, and every later caller shares it.
 */
package com.telradex.mogeeapp;

import android.app.Application;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

/**
 * The app's Application class. It initialises Parse from the manifest's meta-data (application
 * id, client key and server URL) and hands every screen and the keyboard one Google Analytics
 * tracker.
 */
public class MogeeApplication extends Application {
    /**
     * Null until the first getDefaultTracker call, and only assigned inside that synchronized
     * method, so concurrent first calls still build a single tracker.
     */
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        String server;
        try {
            // Reads the meta-data of this app's own package entry; if the SERVER_URL key is
            // absent, getString yields null and that null is passed on to the builder.
            server = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.parse.SERVER_URL");
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is rethrown unchecked, so startup stops instead of
            // initialising Parse without a server.
            throw new RuntimeException(e);
        }
        Parse.initialize(new Parse.Configuration.Builder(this).server(server).build());
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}, made on first call from
     * res/xml/global_tracker.xml.
     */
    synchronized public Tracker getDefaultTracker() {
        // Lazy creation: the tracker is made from the XML config only once, and the same instance
        // is returned afterwards.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
