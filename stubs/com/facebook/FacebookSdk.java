/*
 * Stand-in for the Facebook SDK's FacebookSdk: the Facebook sign-in service is not rebuilt here
 * (its Maven artifacts need support-library jars that no registry here serves). It holds only the
 * member the app calls and keeps the context it is handed.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
