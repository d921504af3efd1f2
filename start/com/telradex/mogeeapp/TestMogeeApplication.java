/*
 * The host's side of the application under Robolectric, which uses this class in place of the
 * manifest's MogeeApplication (for the start and the tests alike). As Android does at install, it
 * grants the permissions that the manifest requests before the app initialises; it keeps Google
 * Analytics' hits on this machine (dry run: built and logged, not sent).
 */
package com.telradex.mogeeapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.parse.ParseReset;

public class TestMogeeApplication extends MogeeApplication {
    @Override
    public void onCreate() {
        try {
            shadowOf(this).grantPermissions(getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            // onCreate() cannot declare the checked exception, so a missing package info is
            // rethrown unchecked and fails the start.
            throw new RuntimeException(e);
        }
        GoogleAnalytics.getInstance(this).setDryRun(true);
        // These steps come before super.onCreate(), so the app's own set-up already finds its
        // permissions granted, a dry-run Analytics tracker and no Parse left over from an earlier
        // app in this JVM.
        ParseReset.reset();
        super.onCreate();
    }
}
