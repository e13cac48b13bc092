/*
 * Compound view that shows one video file's state: a download button with the file size while the
 * file is in the cloud, a progress ring while it downloads or uploads, and a play button once it
 * is downloaded. setData must be called after construction. It stores the item, session, activity
 * and an outside progress bar, gives the bar to the item, and picks the layout from the item's
 * DownloadState. Tapping download fetches the file through the session's S3 manager on a
 * background thread, then sets the state to DOWNLOADED or back to CLOUD. Play opens the local mp4
 * with an ACTION_VIEW intent.
 */
package com.oblatia.laputasuegra.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.Session;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.FileParse.DownloadState;
import com.oblatia.laputasuegra.util.UtilsAndroid;

import java.io.File;

public class VideoCustom extends RelativeLayout {

    ImageButton downloadButton;
    ImageButton playButton;
    private DonutProgress mProgressBar;
    private LinearLayout downloadLayout;
    private TextView videoSize;
    private FileParse mFileItem;
    private Session mSession;
    private Activity mActivity;


    public VideoCustom(Context context) {
        super(context);

        myCreate();
    }

    public VideoCustom(Context context, AttributeSet attrs) {
        super(context, attrs);

        myCreate();
    }

    public VideoCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        myCreate();
    }

    private void myCreate() {
        // Inflates video_custom into this layout. The progress bar is not part of it and arrives
        // only through setData, so no setLayout method may run before setData.
        inflate(getContext(), R.layout.video_custom, this);

        downloadButton = (ImageButton) findViewById(R.id.downloadButton);
        playButton = (ImageButton) findViewById(R.id.playButton);
        downloadLayout = (LinearLayout) findViewById(R.id.downloadLayout);
        videoSize = (TextView) findViewById(R.id.videoSize);

    }

    public void setData(FileParse item, Session session, Activity activity, DonutProgress progressBar) {
        mFileItem = item;
        mSession = session;
        mActivity = activity;
        mProgressBar = progressBar;
        mFileItem.setProgressBar(mProgressBar);

        // Only these four states change the views; any other value leaves them as inflated.
        if (mFileItem.getDownloadState() == DownloadState.CLOUD) {
            setLayoutCloud(item);
        } else if (mFileItem.getDownloadState() == DownloadState.DOWNLOADED) {
            setLayoutDownloaded(item);

        } else if (mFileItem.getDownloadState() == DownloadState.DOWNLOADING) {
            setLayoutDownloading();

        } else if (mFileItem.getDownloadState() == DownloadState.UPLOADING) {
            setLayoutUploading();
        }
    }

    private void downloadVideo() {
        // The state is set before the layout, so rebinding this item during the download shows it
        // as downloading.
        mFileItem.setDownloadState(DownloadState.DOWNLOADING);
        mFileItem.setActivity(mActivity);
        setLayoutDownloading();
        // The view may be bound to another item before the download ends.
        final FileParse item = mFileItem;

        // mFileItem can be reassigned by a later setData, so the task works only on the captured
        // item.
        new AsyncTask<Void, Void, File>() {

            @Override
            protected File doInBackground(Void... params) {
                File file = null;
                try {
                    // Any exception becomes a null result, which onPostExecute treats as a failure
                    // and returns the item to CLOUD.
                    file = mSession.getAmazonS3Manager().downloadVideo(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return file;
            }

            protected void onPostExecute(File result) {
                if (result != null) {
                    // Registers the new file with the media store so other apps can see it.
                    MediaScannerConnection.scanFile(getContext(), new String[]{result.toString()}, null, null);
                    item.setDownloadState(DownloadState.DOWNLOADED);
                    // The identity check updates the views only if this view still shows the same
                    // item; the item's state is updated either way.
                    if (item == mFileItem) {
                        setLayoutDownloaded(item);
                    }
                } else {
                    item.setDownloadState(DownloadState.CLOUD);
                    if (item == mFileItem) {
                        setLayoutCloud(item);
                    }
                }
            }
        }.execute();
    }

    private void playVideo() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Looks for "<local name>.mp4" in the movies folder; if that file is missing, the tap does
        // nothing.
        String filename = mFileItem.getNameForLocalStorage() + ".mp4";
        File videoFile = new File(MultimediaManager.getMoviesFolder(), filename);

        if (videoFile.exists()) {
            intent.setDataAndType(Uri.fromFile(videoFile), "video/mp4");
            mActivity.startActivity(intent);
        }
    }

    private void setLayoutDownloading() {
        downloadLayout.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Downloads reset the ring to 0, while the uploading layout leaves the current progress as
        // it is.
        mProgressBar.setProgress(0);
    }

    private void setLayoutUploading() {
        downloadLayout.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void setLayoutCloud(FileParse item) {
        downloadLayout.setVisibility(View.VISIBLE);
        videoSize.setText(UtilsAndroid.formatSize(item.getSize()));
        // The listener is attached again each time the cloud layout is shown, so it always calls
        // downloadVideo for the item bound to this view.
        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadVideo();
            }
        });
        playButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);
    }

    private void setLayoutDownloaded(FileParse item) {
        downloadLayout.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });
        mProgressBar.setVisibility(View.GONE);
    }
}
