package skd.androidrecording.video;

import android.hardware.Camera;

import java.util.List;

/*
 * Stand-in for the android-recording library's camera helper, which no registry serves.
 */
public class CameraHelper {

    /**
     * The camera's video sizes; a camera that lists none records at its preview sizes.
     */
    public static List<Camera.Size> getCameraSupportedVideoSizes(Camera camera) {
        List<Camera.Size> sizes = camera.getParameters().getSupportedVideoSizes();
        return sizes != null ? sizes : getCameraSupportedPreview(camera);
    }

    public static List<Camera.Size> getCameraSupportedPreview(Camera camera) {
        return camera.getParameters().getSupportedPreviewSizes();
    }
}
