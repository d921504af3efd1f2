/*
 * Stand-in for Parse's Facebook utilities: the Facebook sign-in service is not rebuilt here (its
 * Maven artifacts need support-library jars that no registry here serves). It holds only the
 * members the app calls; with no sign-in service there is nothing to set up and no sign-in
 * result to take.
 */
package com.parse;

import android.content.Context;
import android.content.Intent;

public final class ParseFacebookUtils {
    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, unlike Parse, which reports whether the sign-in handled the result.
        return false;
    }
}
