/*
 * Tests how MultimediaManager routes activity results to listeners, and how it decides whether a
 * file was downloaded. The first test fires a series of results at one manager, records each
 * callback as a line in calls, then compares the whole list, so the order of the results is part
 * of what is checked. The second test writes small files where the manager keeps images and
 * movies, then asks wasDownloaded about name, folder and size.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.oblatia.laputasuegra.activity.wall.WallActivity;
import com.oblatia.laputasuegra.manager.MultimediaManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultimediaManagerTest extends AppTestBase {

    /**
     * Shared by each Listener within a test; JUnit makes a fresh test instance for each method, so
     * the list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void resultsOfItsOwnRequestsGoToTheListenerOfTheLastRequest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultimediaManager manager = session.getMultimediaManager();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        Uri clip = Uri.fromFile(File.createTempFile("clip", ".mp4"));

        // The photo listener receives the photo results that follow.
        manager.selectPhoto(activity, new Listener("photo"));
        assertEquals(MultimediaManager.REQUEST_SELECT_PHOTO, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // OK with data reports the picked URI, CANCELED reports canceled, and OK without data
        // reports file_read_error.
        assertTrue(manager.onActivityResult(MultimediaManager.REQUEST_SELECT_PHOTO, Activity.RESULT_OK, new Intent().setData(picked), activity));
        assertTrue(manager.onActivityResult(MultimediaManager.REQUEST_SELECT_PHOTO, Activity.RESULT_CANCELED, null, activity));
        assertTrue(manager.onActivityResult(MultimediaManager.REQUEST_SELECT_PHOTO, Activity.RESULT_OK, null, activity));
        // A request code that the manager did not start returns false and records nothing.
        assertFalse(manager.onActivityResult(WallActivity.REQUEST_POSTTEXT, Activity.RESULT_OK, null, activity));
        // The file named here is the one the edit result is reported with, as the expected list
        // shows.
        File edited = MultimediaManager.getNextFileName();
        assertTrue(manager.onActivityResult(MultimediaManager.REQUEST_EDIT_PHOTO, Activity.RESULT_OK, null, activity));
        // Selecting a video replaces the listener, and the video result reports needCompression as
        // true.
        manager.selectVideo(activity, new Listener("video"));
        assertTrue(manager.onActivityResult(MultimediaManager.REQUEST_SELECT_VIDEO, Activity.RESULT_OK, new Intent().setData(clip), activity));
        // An edit result that arrives after the video request goes to onChangeCover, and a
        // canceled one goes to the video listener's onCanceled.
        assertTrue(manager.onActivityResult(MultimediaManager.REQUEST_EDIT_PHOTO, Activity.RESULT_OK, null, activity));
        assertTrue(manager.onActivityResult(MultimediaManager.REQUEST_EDIT_PHOTO, Activity.RESULT_CANCELED, null, activity));

        assertEquals(Arrays.asList("photo " + picked, "photo canceled", "photo error " + app.getString(R.string.file_read_error),
                "photo " + Uri.fromFile(edited), "video " + clip + " true", "cover " + Uri.fromFile(edited), "video canceled"), calls);
    }

    @Test
    public void wasDownloadedWantsTheNameInItsFolderAndTheSize() throws Exception {
        File picture = MultimediaManager.getLocalImageFile("pic" + unique());
        // The picture holds 5 bytes in the image folder; the movie holds 3 bytes in the movies
        // folder.
        Files.write(picture.toPath(), new byte[5]);
        File movie = new File(MultimediaManager.getMoviesFolder(), "mov" + unique() + ".mp4");
        Files.write(movie.toPath(), new byte[3]);

        // A true result needs the name in the folder that the flag selects (false for images, true
        // for movies) and the exact byte count. A wrong size or folder gives false, and a missing
        // file gives false even for size 0.
        assertTrue(MultimediaManager.wasDownloaded(picture.getName(), false, 5));
        assertFalse(MultimediaManager.wasDownloaded(picture.getName(), false, 6));
        assertFalse(MultimediaManager.wasDownloaded(picture.getName(), true, 5));
        assertTrue(MultimediaManager.wasDownloaded(movie.getName(), true, 3));
        assertFalse(MultimediaManager.wasDownloaded("missing" + unique() + ".mp4", true, 0));
    }

    /** Writes down what each listener is told. */
    private class Listener implements MultimediaManager.OnPhotoReady, MultimediaManager.OnVideoReady {
        /**
         * The prefix of each recorded line, which tells which request set up this listener.
         */
        private final String kind;

        Listener(String kind) {
            this.kind = kind;
        }

        public void onSuccess(Uri fileUri) {
            calls.add(kind + " " + fileUri);
        }

        /**
         * The video form of success, which also records the compression flag.
         */
        public void onSuccess(Uri fileUri, boolean needCompression) {
            calls.add(kind + " " + fileUri + " " + needCompression);
        }

        /**
         * Recorded without the kind, as "cover", for an edit result that goes to a video listener.
         */
        public void onChangeCover(Uri fileUri) {
            calls.add("cover " + fileUri);
        }

        public void onError(String message) {
            calls.add(kind + " error " + message);
        }

        public void onCanceled() {
            calls.add(kind + " canceled");
        }
    }
}
