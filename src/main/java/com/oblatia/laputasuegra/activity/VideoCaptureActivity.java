/*
 * Records a video to a fixed file and returns RESULT_OK to a caller that used
 * startActivityForResult. onCreate wraps the surface view in a VideoRecordingManager. Its
 * handler's onPrepareRecording callback picks the video size and the preview size that best fits
 * the content layout. One button toggles recording: if stopRecording returns true, the activity
 * finishes with a result; otherwise recording starts under the caller's duration limit. A static
 * activity reference lets the static recordFinished close the current instance.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.StandardActivity;
import com.oblatia.laputasuegra.model.Config;

import java.util.List;

import skd.androidrecording.video.AdaptiveSurfaceView;
import skd.androidrecording.video.CameraHelper;
import skd.androidrecording.video.VideoRecordingHandler;
import skd.androidrecording.video.VideoRecordingManager;

public class VideoCaptureActivity extends StandardActivity {

    /**
     * The output path is fixed and the result intent carries no path, so callers read the video
     * from this file.
     */
    public final static String DEFAULT_VIDEO_PATH = "/sdcard/HappyDay_video.mp4";

    public final static String EXTRA_VIDEO_DURATION = "EXTRA_VIDEO_DURATION";

    /**
     * Static so that recordFinished can reach the instance from a static context; it points at
     * whichever instance last ran onCreate.
     */
    private static Activity mActivity;

    private Button buttonstart;

    private RelativeLayout contentLayout;

    private VideoRecordingManager recordingManager;

    /**
     * Null until onPrepareRecording runs, and it stays null if the camera reports no video sizes;
     * startRecording then receives null.
     */
    private Camera.Size videoSize = null;

    private VideoRecordingHandler recordingHandler = new VideoRecordingHandler() {
        public boolean onPrepareRecording() {
            List<Camera.Size> sizes = CameraHelper.getCameraSupportedVideoSizes(recordingManager.getCameraManager().getCamera());

            if (sizes != null) {
                // Fallback when no width lies between 400 and 800: for example, if only 1920 and
                // 1280 wide sizes are listed, the first one listed is kept.
                videoSize = sizes.get(0);
                // Prefer the first video size between 400 and 800 pixels wide
                for (Camera.Size size : sizes) {
                    if (size.width <= 800 && size.width >= 400) {
                        videoSize = size;
                        break;
                    }
                }
            }

            sizes = CameraHelper.getCameraSupportedPreview(recordingManager.getCameraManager().getCamera());

            // The preview size is matched against the content layout's current pixel size.
            Camera.Size size = getOptimalSize(sizes, contentLayout.getWidth(), contentLayout.getHeight());
            recordingManager.setPreviewSize(size);

            return false;
        }

        public Camera.Size getVideoSize() {
            return videoSize;
        }

        public int getDisplayRotation(){
            return getWindowManager().getDefaultDisplay().getRotation();
        }

    };

    public static void startActivity(Activity activity, int requestCode, int videoDuration) {
        Intent intent = new Intent(activity, VideoCaptureActivity.class);
        intent.putExtra(EXTRA_VIDEO_DURATION, videoDuration);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_record);

        buttonstart = (Button) findViewById(R.id.buttonstart);
        contentLayout = (RelativeLayout) findViewById(R.id.contentLayout);

        mActivity = this;

        final AdaptiveSurfaceView videoView = (AdaptiveSurfaceView) findViewById(R.id.visualizerView);
        recordingManager = new VideoRecordingManager(videoView, recordingHandler, mActivity);


        buttonstart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same button stops and starts: true from stopRecording ends the activity with
                // RESULT_OK, and otherwise a new recording is attempted.
                if (recordingManager.stopRecording()) {
                    recordFinished();
                } else {
                    // Recording uses the size picked in onPrepareRecording and is capped by the
                    // caller's duration, or Config's maximum duration when none was given.
                    if (recordingManager.startRecording(DEFAULT_VIDEO_PATH, videoSize, getIntent().getIntExtra(EXTRA_VIDEO_DURATION, Config.getMaxVideoDuration()))) {
                        buttonstart.setBackground(ContextCompat.getDrawable(VideoCaptureActivity.this, R.drawable.camera_record_stop));
                    } else {
                        Toast.makeText(VideoCaptureActivity.this, getString(R.string.videoRecordingError), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

    }

    /**
     * Needs a live instance, because mActivity is set to null in its onDestroy.
     */
    public static void recordFinished() {
        mActivity.setResult(RESULT_OK, new Intent());
        mActivity.finish();
    }

    @Override
    protected void onDestroy() {
        // The recording manager is released before the activity is torn down, and the static
        // reference let go unless a newer instance has replaced it.
        recordingManager.dispose();
        recordingHandler = null;
        if (mActivity == this) {
            mActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Picks the preview size whose height is closest to the target, among sizes within the aspect
     * tolerance. Example: a 1280x720 layout gives a ratio of about 1.78; a 640x480 size (1.33) is
     * rejected, and 1280x720 beats 1920x1080 because its height difference is 0.
     */
    private Camera.Size getOptimalSize(List<Camera.Size> previewSizes, int width,
                                       int height) {
        final double ASPECT_TOLERANCE = 0.2;
        double targetRatio = (double) width / height;
        // A null list yields null, which the caller passes straight to setPreviewSize.
        if (previewSizes == null)
            return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // Try to find a size that matches the aspect ratio and the height
        for (Camera.Size size : previewSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Example: a portrait 720x1280 layout has a ratio of 0.5625, so landscape sizes all
            // fail the first pass. This pass then picks 1920x1080 (height off by 200) over
            // 1280x720 (off by 560). On equal distance the strict less-than keeps the earlier
            // size.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : previewSizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        return optimalSize;
    }
}
