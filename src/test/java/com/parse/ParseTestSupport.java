package com.parse;

/** Test-only access to Parse's package-private teardown, so each Robolectric test can run MyApplication.onCreate again. */
public final class ParseTestSupport {
    private ParseTestSupport() {}

    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
    }
}
