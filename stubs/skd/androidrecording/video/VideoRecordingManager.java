package skd.androidrecording.video;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import java.io.IOException;

/*
 * Stand-in for the android-recording library's video recorder, which no registry serves: shows
 * the camera's preview on the AdaptiveSurfaceView and records it to a file with MediaRecorder.
 */
public class VideoRecordingManager implements SurfaceHolder.Callback {

    private final AdaptiveSurfaceView mView;
    private final VideoRecordingHandler mHandler;
    private final CameraManager mCameraManager = new CameraManager();
    private MediaRecorder mRecorder;

    /**
     * The handler gives the activity's rotation, so the activity itself is not needed.
     */
    public VideoRecordingManager(AdaptiveSurfaceView view, VideoRecordingHandler handler, Activity activity) {
        mView = view;
        mHandler = handler;
        view.getHolder().addCallback(this);
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    public void setPreviewSize(Camera.Size size) {
        Camera.Parameters parameters = mCameraManager.getCamera().getParameters();
        parameters.setPreviewSize(size.width, size.height);
        mCameraManager.getCamera().setParameters(parameters);
    }

    /**
     * Records to path at the given size (the camera's default when null) for at most
     * maxDurationSeconds (no limit when 0). False when the recorder could not start.
     */
    public boolean startRecording(String path, Camera.Size size, int maxDurationSeconds) {
        Camera camera = mCameraManager.getCamera();
        mRecorder = new MediaRecorder();
        try {
            camera.unlock();
            mRecorder.setCamera(camera);
            mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (size != null) {
                mRecorder.setVideoSize(size.width, size.height);
            }
            mRecorder.setOrientationHint(getOrientation());
            mRecorder.setMaxDuration(maxDurationSeconds * 1000);
            mRecorder.setOutputFile(path);
            mRecorder.setPreviewDisplay(mView.getHolder().getSurface());
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (Exception e) {
            releaseRecorder();
            return false;
        }
    }

    /**
     * True when it was recording; the file is then complete.
     */
    public boolean stopRecording() {
        if (mRecorder == null) {
            return false;
        }
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // The recorder already stopped itself at the maximum duration.
        }
        releaseRecorder();
        return true;
    }

    public void dispose() {
        stopRecording();
        mView.getHolder().removeCallback(this);
        mCameraManager.release();
    }

    private void releaseRecorder() {
        mRecorder.release();
        mRecorder = null;
        mCameraManager.getCamera().lock();
    }

    /**
     * Degrees to turn the back camera's picture upright on the display; that camera is mounted
     * turned by 90 degrees.
     */
    private int getOrientation() {
        return (90 - mHandler.getDisplayRotation() * 90 + 360) % 360;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Camera camera = mCameraManager.getCamera();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            return;
        }
        camera.setDisplayOrientation(getOrientation());
        if (!mHandler.onPrepareRecording()) {
            camera.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCameraManager.getCamera().stopPreview();
    }
}
