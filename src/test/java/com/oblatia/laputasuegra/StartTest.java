/*
 * Checks that the application Robolectric creates builds every manager in the session, and that
 * the current Parse installation reaches the server with language data. The installation is read
 * back through the REST interface with the master key by masterGet. It is polled until the stored
 * copy has both channels and deviceLanguage. Under the "es" qualifier, those are expected to be
 * "ch_es" and "ES".
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.parse.ParseInstallation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/** The application Robolectric creates builds the Session and saves the installation. */
@Config(qualifiers = "es")
public class StartTest extends AppTestBase {

    @Test
    public void applicationBuildsSessionAndSavesLanguageChannel() throws Exception {
        assertNotNull(session.getParseManager());
        assertNotNull(session.getAmazonS3Manager());
        assertNotNull(session.getUniversalImageLoaderManager());
        assertNotNull(session.getPreferencesManager());
        assertNotNull(session.getMultimediaManager());
        assertNotNull(session.getAnalyticsManager());
        assertNotNull(session.getTypefacesManager());

        // Installations are read with the master key only: the REST interface, as the server keeps them.
        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // A one-element array lets the lambda hand the JSON it read out to the assertions.
        final JSONObject[] saved = new JSONObject[1];
        waitFor(() -> {
            // The objectId stays null until the installation's first save completes, so there is
            // nothing to fetch yet.
            if (installation.getObjectId() == null) {
                return false;
            }
            saved[0] = masterGet("installations/" + installation.getObjectId());
            return saved[0].has("channels") && saved[0].has("deviceLanguage");
        });
        assertEquals("ch_es", saved[0].getJSONArray("channels").getString(0));
        assertEquals("ES", saved[0].getString("deviceLanguage"));
    }

    private static JSONObject masterGet(String path) throws Exception {
        // The path is appended directly to the laputa.parse.server property, so the property must
        // end at the REST root with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("laputa.parse.server") + path).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "laputasuegra");
        connection.setRequestProperty("X-Parse-Master-Key", "laputasuegra-master");
        try (InputStream in = connection.getInputStream()) {
            // The \A delimiter makes the whole response body a single token.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
