/*
 * Starts the camera, the gallery picker or the app's own video recorder for a result, then turns
 * the answer into a callback on the listener kept for that request. takePhoto and getNextFileName
 * create their target files up front in the app's pictures folder, so the result can be checked
 * later: an empty photo file or a missing recorded video is reported as a camera error. The static
 * helpers write bitmaps as JPEG at quality 90 and take a cover frame from a video. They also find
 * the app's folders under the public Pictures and Movies directories, creating them when needed.
 */
package com.oblatia.laputasuegra.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.activity.VideoCaptureActivity;
import com.oblatia.laputasuegra.util.UtilsUriPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera, gallery and media files of the app. Each request starts an activity for a result under
 * its own request code and keeps the listener; the screen hands its results back through
 * onActivityResult.
 */
public class MultimediaManager {

    //Request codes
    public final static int REQUEST_TAKE_PHOTO = 101;
    /**
     * onActivityResult claims all five of these codes. A screen that passes its results through it
     * must not use them for its other requests.
     */
    public final static int REQUEST_SELECT_PHOTO = 102;
    public final static int REQUEST_TAKE_VIDEO = 103;
    // The image editor opened by WallActivity.startFeather answers with this code.
    public final static int REQUEST_EDIT_PHOTO = 104;
    public final static int REQUEST_SELECT_VIDEO = 105;

    //Folders
    private final static String FOLDER_NAME = "Laputasuegra";

    //Listeners
    public interface OnPhotoReady {
        void onSuccess(Uri fileUri);

        void onError(String message);

        void onCanceled();
    }

    public interface OnVideoReady {
        void onSuccess(Uri fileUri, boolean needCompression);

        void onChangeCover(Uri fileUri);

        void onError(String message);

        void onCanceled();
    }

    //Object
    private Context context;
    private OnPhotoReady onPhotoReady;
    private OnVideoReady onVideoReady;
    /**
     * Set by takePhoto before the camera starts. The camera writes to this file through
     * EXTRA_OUTPUT, and onActivityResult judges the outcome by the file's length.
     */
    private File photoFile;
    /**
     * Static because the static getNextFileName sets it. Any instance can then hand it back when
     * REQUEST_EDIT_PHOTO returns.
     */
    private static File editedFile;

    public MultimediaManager(Context context) {
        this.context = context;
    }

    //Foto
    public boolean takePhoto(Activity activity, OnPhotoReady onPhotoReady) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // No app can capture images. The call returns false before any file is created or any
        // listener is kept.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        try {
            // The file is created empty here. A camera that answers OK without writing to it
            // leaves a length of 0, which becomes camera_error.
            photoFile = File.createTempFile("IMG_", ".jpg", getPicturesFolder());
        } catch (IOException e) {
            return false;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        // Clears the video listener, so a later editor result goes to this photo listener.
        keep(onPhotoReady, null);
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        return true;
    }

    public void selectPhoto(Activity activity, OnPhotoReady onPhotoReady) {
        keep(onPhotoReady, null);
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_SELECT_PHOTO);
    }

    //Video
    public boolean takeVideo(Activity activity, int durationLimit, OnVideoReady onVideoReady) {
        // Only the camera feature is checked here. VideoCaptureActivity does the recording and
        // receives durationLimit.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return false;
        }
        keep(null, onVideoReady);
        VideoCaptureActivity.startActivity(activity, REQUEST_TAKE_VIDEO, durationLimit);
        return true;
    }

    public void selectVideo(Activity activity, OnVideoReady onVideoReady) {
        keep(null, onVideoReady);
        activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), REQUEST_SELECT_VIDEO);
    }

    // Only the listener of the last request is kept, so the editor's answer goes to the photo
    // listener after a photo and to the cover of the video after a video.
    private void keep(OnPhotoReady onPhotoReady, OnVideoReady onVideoReady) {
        this.onPhotoReady = onPhotoReady;
        this.onVideoReady = onVideoReady;
    }

    /**
     * Returns true when the request code is one of this manager's; the kept listener is then told
     * the outcome.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        // Any result other than RESULT_OK counts as a cancel, a back press included.
        boolean ok = resultCode == Activity.RESULT_OK;
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                if (!ok) {
                    onPhotoReady.onCanceled();
                } else if (photoFile.length() == 0) {
                    onPhotoReady.onError(context.getString(R.string.camera_error));
                } else {
                    onPhotoReady.onSuccess(Uri.fromFile(photoFile));
                }
                return true;
            case REQUEST_SELECT_PHOTO:
                if (!ok) {
                    onPhotoReady.onCanceled();
                } else if (data == null || data.getData() == null) {
                    onPhotoReady.onError(context.getString(R.string.file_read_error));
                } else {
                    onPhotoReady.onSuccess(data.getData());
                }
                return true;
            case REQUEST_EDIT_PHOTO:
                // A non-null video listener means the edited image is a new cover, so it goes to
                // onChangeCover rather than onSuccess. A cancel goes to onCanceled on the same
                // listener.
                if (onVideoReady != null) {
                    if (ok) {
                        onVideoReady.onChangeCover(Uri.fromFile(editedFile));
                    } else {
                        onVideoReady.onCanceled();
                    }
                } else if (ok) {
                    onPhotoReady.onSuccess(Uri.fromFile(editedFile));
                } else {
                    onPhotoReady.onCanceled();
                }
                return true;
            case REQUEST_TAKE_VIDEO:
                // The recorder's output is read from its fixed path. If the file is missing after
                // OK, the outcome is camera_error.
                File video = new File(VideoCaptureActivity.DEFAULT_VIDEO_PATH);
                if (!ok) {
                    onVideoReady.onCanceled();
                } else if (!video.exists()) {
                    onVideoReady.onError(context.getString(R.string.camera_error));
                } else {
                    // The recorder already keeps the video small.
                    onVideoReady.onSuccess(Uri.fromFile(video), false);
                }
                return true;
            case REQUEST_SELECT_VIDEO:
                if (!ok) {
                    onVideoReady.onCanceled();
                } else if (data == null || data.getData() == null) {
                    onVideoReady.onError(context.getString(R.string.file_read_error));
                } else if (UtilsUriPath.getPath(activity, data.getData()) == null) {
                    // A Uri with no file behind it reaches the caller as null, which it refuses.
                    onVideoReady.onSuccess(null, true);
                } else {
                    // A video picked from the gallery always asks for compression, unlike one
                    // recorded in the app.
                    onVideoReady.onSuccess(data.getData(), true);
                }
                return true;
        }
        // Any other code is left for the calling screen to handle.
        return false;
    }

    //Ficheros
    public static byte[] bitmap2bytearray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90. The whole encoded image is held in memory as the returned array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    public static void bitmap2file(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            // Closing in finally frees the file handle even when compress throws.
            out.close();
        }
    }

    /**
     * Writes a frame of the video as its cover.
     */
    public static void extractFrameFromVideo(File video, File cover) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            // Given no time, the retriever picks a representative frame on its own.
            bitmap2file(retriever.getFrameAtTime(), cover);
        } finally {
            // Runs even when the video can't be read or the write fails, so the retriever's native
            // resources are always freed.
            retriever.release();
        }
    }

    private static File getPicturesFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
        // The result of mkdirs is ignored: it is false when the folder already exists, which is
        // the usual case.
        folder.mkdirs();
        return folder;
    }

    public static File getMoviesFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), FOLDER_NAME);
        folder.mkdirs();
        return folder;
    }

    /**
     * The name gets ".jpg", as FileParse.getDownloadState expects.
     */
    public static File getLocalImageFile(String name) {
        return new File(getPicturesFolder(), name + ".jpg");
    }

    public static File getNewTempFile() throws IOException {
        // Unlike the other files here, this one is created in the system temporary directory, not
        // the pictures folder.
        return File.createTempFile("tmp", ".jpg");
    }

    /**
     * A new file for the image editor's output; its result under REQUEST_EDIT_PHOTO hands this
     * file on.
     */
    public static File getNextFileName() throws IOException {
        // Replaces the static editedFile, so only the newest editor target is handed back under
        // REQUEST_EDIT_PHOTO.
        editedFile = File.createTempFile("IMG_", ".jpg", getPicturesFolder());
        return editedFile;
    }

    /**
     * The name already carries its extension.
     */
    public static boolean wasDownloaded(String name, boolean isVideo, long size) {
        File file;
        if (isVideo) {
            file = new File(getMoviesFolder(), name);
        } else {
            file = new File(getPicturesFolder(), name);
        }
        // The length must match as well as existence, so a partial file of 10 bytes out of an
        // expected 20 counts as not downloaded.
        return file.exists() && file.length() == size;
    }
}
