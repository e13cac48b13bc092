package com.parse;

import java.net.MalformedURLException;
import java.net.URL;

/** Test-only access to Parse's package-private teardown, so each Robolectric test can run MyApplication.onCreate again. */
public final class ParseTestSupport {
    private ParseTestSupport() {}

    public static void reset() {
        Parse.destroy();
        Parse.disableLocalDatastore();
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }

    /** Points the SDK at another address, such as a closed port to play a lost network; the next start undoes it. */
    public static void setServer(String url) throws MalformedURLException {
        // A first retry delay of 1 keeps failures against a dead address quick; reset() puts back
        // the default.
        ParseRequest.setDefaultInitialRetryDelay(1);
        ParseRESTCommand.server = new URL(url);
    }
}
