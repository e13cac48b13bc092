/*
 * Checks video capture and video downloads. The capture test gives VideoCaptureActivity a fake
 * surface, presses start twice, and reads the recorder's maximum duration through reflection. The
 * download tests build a video post with uploadedVideo, which writes unique bytes, uploads them to
 * S3 and saves the post. One downloads from DetailsActivity and compares the file in the movies
 * folder with the original. The other rebinds a VideoCustom row to a second post while the
 * download runs and checks that only the first post ends up downloaded.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.oblatia.laputasuegra.activity.DetailsActivity;
import com.oblatia.laputasuegra.activity.VideoCaptureActivity;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.oblatia.laputasuegra.view.VideoCustom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class VideoTest extends AppTestBase {

    @Test
    public void recordingStartsAndStopsWithResultOk() throws Exception {
        // Shorter than the config's maximum, which the recorder takes only when no length is given.
        Intent intent = new Intent(app, VideoCaptureActivity.class).putExtra(VideoCaptureActivity.EXTRA_VIDEO_DURATION, 7);
        VideoCaptureActivity activity = Robolectric.buildActivity(VideoCaptureActivity.class, intent).setup().get();
        // The fake holder calls its callbacks only when told to, so each one gets surfaceCreated
        // by hand before recording starts.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.visualizerView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // The first press starts recording.
        activity.findViewById(R.id.buttonstart).performClick();
        // Reaches the recorder through two private fields; a 7-second extra must give 7000 ms.
        assertEquals(7000, shadowOf((MediaRecorder) field(field(activity, "recordingManager"), "mRecorder")).getMaxDuration());
        // The second press stops recording, which is expected to finish the activity with
        // RESULT_OK.
        activity.findViewById(R.id.buttonstart).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** A private field of the recorder, which keeps its MediaRecorder to itself. */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only finds fields declared on the object's own runtime class, not
        // inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void videoPostIsDownloadedToTheMoviesFolderThenPlays() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse author = signUp("Autor");
        WeddingUserParse member = join(wedding.getCodeGuest());
        File local = File.createTempFile("video", ".mp4");
        FileParse video = uploadedVideo(member, author, local);
        // A second user joins and opens the post.
        signUp("Invitada");
        join(wedding.getCodeGuest());

        DetailsActivity activity = openDetails(video);
        View player = activity.findViewById(R.id.videoCustomlayout);
        // Before the download, the player shows its download controls.
        assertEquals(View.VISIBLE, player.findViewById(R.id.downloadLayout).getVisibility());
        player.findViewById(R.id.downloadButton).performClick();
        // The play button appearing marks the end of the download.
        waitFor(() -> player.findViewById(R.id.playButton).getVisibility() == View.VISIBLE);

        // The file is named from the post's local-storage name plus ".mp4" inside the movies
        // folder.
        File downloaded = new File(MultimediaManager.getMoviesFolder(), video.getNameForLocalStorage() + ".mp4");
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(downloaded.toPath()));
        assertEquals(View.GONE, player.findViewById(R.id.downloadLayout).getVisibility());
        player.findViewById(R.id.playButton).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Playback opens the downloaded local file through a VIEW intent.
        assertEquals(Uri.fromFile(downloaded), play.getData());
    }

    @Test
    public void aDownloadEndsOnItsOwnVideoWhenTheViewShowsAnotherMeanwhile() throws Exception {
        WeddingParse wedding = newWedding(true).getWeddingParse();
        UserParse author = signUp("Autor");
        WeddingUserParse member = join(wedding.getCodeGuest());
        final FileParse first = uploadedVideo(member, author, File.createTempFile("video", ".mp4"));
        // Never uploaded or saved; only its state is read, so it stays CLOUD unless a download is
        // credited to it by mistake.
        final FileParse second = new FileParse(member, author, wedding);
        second.setType(FileParse.FILE_TYPE_VIDEO);
        second.setAWSS3file(wedding.getObjectId() + "/" + unique() + "_vid");

        // A row of a list, bound to another post while its download runs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoCustom row = new VideoCustom(activity);
        DonutProgress progress = new DonutProgress(activity);
        row.setData(first, session, activity, progress);
        // Starts the first post's download, then rebinds the same row to the second post while it
        // runs.
        row.findViewById(R.id.downloadButton).performClick();
        row.setData(second, session, activity, progress);
        // Waits for either post to finish, so a download credited to the wrong post ends the wait
        // instead of hanging.
        waitFor(() -> first.getDownloadState() == FileParse.DownloadState.DOWNLOADED
                || second.getDownloadState() == FileParse.DownloadState.DOWNLOADED);

        assertEquals(FileParse.DownloadState.DOWNLOADED, first.getDownloadState());
        assertEquals(FileParse.DownloadState.CLOUD, second.getDownloadState());
        // The row still shows the second post's download controls, not a play button from the
        // first post's download.
        assertEquals(View.VISIBLE, row.findViewById(R.id.downloadLayout).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.playButton).getVisibility());
    }

    /** A video post of the member, uploaded to S3 and saved as the app does. */
    private FileParse uploadedVideo(WeddingUserParse member, UserParse author, File local) throws Exception {
        // Unique content makes sure the byte comparison cannot match a file left behind by another
        // run.
        Files.write(local.toPath(), ("video " + unique()).getBytes());
        FileParse video = new FileParse(member, author, member.getFieldWedding());
        video.setType(FileParse.FILE_TYPE_VIDEO);
        video.setPublic(true);
        video.setAWSS3file(member.getFieldWedding().getObjectId() + "/" + unique() + "_vid");
        video.setLocalFile(local);
        video.setCoverLocalFile(local);
        video.setSize(local.length());
        video.setActivity(Robolectric.buildActivity(Activity.class).get());
        // Uploads the file to S3 before saving the post, so the stored post points at content that
        // already exists.
        session.getAmazonS3Manager().upload(video);
        video.save();
        return video;
    }
}
