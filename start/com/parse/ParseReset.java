/*
 * Host-side helper for the start and the tests under Robolectric: Parse keeps static state, so
 * an app that starts again in the same JVM first drops the previous app's Parse.
 */
package com.parse;

public final class ParseReset {
    private ParseReset() {
    }

    /**
     * Returns at once when no earlier app initialised Parse, so a first start in the JVM leaves
     * Parse untouched.
     */
    public static void reset() {
        if (!Parse.isInitialized()) {
            return;
        }
        try {
            // Only a NullPointerException is caught here; any other exception from destroy() still
            // reaches the caller.
            Parse.destroy();
        } catch (NullPointerException e) {
            // The previous app's command cache fails to stop once its context is gone; the queue
            // is already dropped, so drop the plugins as destroy() would.
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
