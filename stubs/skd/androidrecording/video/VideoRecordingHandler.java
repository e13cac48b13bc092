package skd.androidrecording.video;

import android.hardware.Camera;

/*
 * Stand-in for the android-recording library's recording callbacks, which no registry serves.
 */
public interface VideoRecordingHandler {

    /**
     * Called when the preview surface is ready, before the preview starts: the place to pick sizes
     * and call VideoRecordingManager.setPreviewSize. Return true only when the handler started the
     * preview itself.
     */
    boolean onPrepareRecording();

    Camera.Size getVideoSize();

    /**
     * One of the Surface.ROTATION_ constants, to turn the preview and the recording upright.
     */
    int getDisplayRotation();
}
