package skd.androidrecording.video;

import android.hardware.Camera;

/*
 * Stand-in for the android-recording library's camera holder, which no registry serves: opens the
 * device's first back-facing camera and releases it.
 */
public class CameraManager {

    private Camera mCamera = Camera.open();

    public Camera getCamera() {
        return mCamera;
    }

    void release() {
        mCamera.release();
        mCamera = null;
    }
}
