/*
 * Stand-in for the Facebook SDK's FacebookSdk: the Facebook sign-in service is not rebuilt here
 * (its Maven artifacts need support-library jars that no registry here serves). It holds only the
 * member the app calls, which has nothing to set up without the service.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {
    }

    /**
     * Empty here, unlike the real SDK, which initialises itself.
     */
    public static void sdkInitialize(Context context) {
    }
}
