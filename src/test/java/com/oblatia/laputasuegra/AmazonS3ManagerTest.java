/*
 * Runs AmazonS3Manager against the store that the test session's manager points at. A video and
 * its cover are uploaded and read back, the cover by its address and the video through
 * downloadVideo, with the transferred bytes compared to the file size. The failure paths are
 * checked too. Uploading a missing local file and downloading an unknown key both throw. A post
 * whose upload fails stays UPLOAD_PENDING with no object id and shows an error toast. Each run
 * uses new keys, so runs never read each other's objects.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.oblatia.laputasuegra.manager.AmazonS3Manager;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.model.FileParse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class AmazonS3ManagerTest extends AppTestBase {

    @Test
    public void videoAndCoverGoUpAndTheVideoComesBackWithItsProgress() throws Exception {
        // The content is unique per run, so a leftover object could not pass the comparison.
        byte[] cover = ("cover " + unique()).getBytes();
        FileParse video = video(bytesFile("video " + unique() + " and more bytes"), bytesFile(new String(cover)));
        AmazonS3Manager manager = session.getAmazonS3Manager();

        manager.upload(video);
        // The SDK hands progress to the listener on its own thread, so the counts are waited for.
        waitFor(() -> video.getSize() == video.getBytesTransferred());
        // The cover sits at the video's address plus "c" and is read as a plain URL, with no
        // credentials sent.
        try (InputStream in = new URL(video.getAWSS3file() + "c").openStream()) {
            assertArrayEquals(cover, in.readAllBytes());
        }
        // downloadVideo resets the transferred count to 0 first, so the next wait counts only the
        // download's bytes.
        File downloaded = manager.downloadVideo(video);

        assertEquals(new File(MultimediaManager.getMoviesFolder(), video.getNameForLocalStorage() + ".mp4"), downloaded);
        assertArrayEquals(Files.readAllBytes(video.getLocalFile().toPath()), Files.readAllBytes(downloaded.toPath()));
        waitFor(() -> video.getSize() == video.getBytesTransferred());
    }

    @Test
    public void failuresThrowAndAFailedPostStaysPendingUnsaved() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileParse missingLocal = video(new File(activity.getCacheDir(), "missing" + unique()), bytesFile("cover"));
        try {
            // Any RuntimeException is accepted as the failure.
            session.getAmazonS3Manager().upload(missingLocal);
            fail("uploaded a missing file");
        } catch (RuntimeException expected) {
        }
        try {
            // The key was never uploaded, so the get has to fail.
            session.getAmazonS3Manager().downloadVideo(video(bytesFile("never uploaded"), bytesFile("cover")));
            fail("downloaded a missing key");
        } catch (RuntimeException expected) {
        }

        // The same missing file, now posted the way the app posts it, must leave the post pending
        // and unsaved.
        missingLocal.uploadToAmazon(session, activity, null);
        waitFor(() -> missingLocal.getDownloadState() == FileParse.DownloadState.UPLOAD_PENDING);
        assertEquals(activity.getString(R.string.error_image_not_posted), ShadowToast.getTextOfLatestToast());
        assertNull(missingLocal.getObjectId());
    }

    private static File bytesFile(String content) throws Exception {
        File file = File.createTempFile("media", ".tmp");
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** A video as the wall makes it for its upload, under a new key. */
    private static FileParse video(File local, File cover) {
        FileParse video = new FileParse();
        video.setType(FileParse.FILE_TYPE_VIDEO);
        video.setAWSS3file("tests/" + unique() + "_vid");
        video.setLocalFile(local);
        video.setCoverLocalFile(cover);
        // The size is the local file's length, which is the total the progress waits compare
        // against.
        video.setSize(local.length());
        video.setActivity(Robolectric.buildActivity(Activity.class).get());
        return video;
    }
}
