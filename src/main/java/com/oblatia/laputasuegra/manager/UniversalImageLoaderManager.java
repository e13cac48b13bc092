/*
 * Wraps the Universal Image Loader singleton. The constructor sets the default display options,
 * and the static methods show a URI in an ImageView with either a plain progress bar or a donut
 * showing the percentage. The loader's listener callbacks drive the indicator: it appears when
 * loading starts and is hidden whether the load completes, fails or is cancelled. getCachedFile
 * looks up the disk copy of an image that was already loaded.
 */
package com.oblatia.laputasuegra.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.File;

/**
 * Configures the shared ImageLoader once, keeping every image in memory and on disk, and loads
 * images into views with a progress indicator.
 */
public class UniversalImageLoaderManager {

    public UniversalImageLoaderManager(Context context) {
        // considerExifParams makes the loader rotate or flip each image by its EXIF orientation.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // A second init keeps the first configuration.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .build());
    }

    /**
     * The bar, when given, shows while the image loads.
     */
    public static void loadImage(String uri, ImageView imageView, final ProgressBar progressBar) {
        // Completion, failure and cancel all hide the bar, so it goes away however the load ends.
        ImageLoader.getInstance().displayImage(uri, imageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                setVisibility(progressBar, View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                setVisibility(progressBar, View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setVisibility(progressBar, View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                setVisibility(progressBar, View.GONE);
            }
        });
    }

    /**
     * The donut shows the percentage downloaded while the image loads.
     */
    public static void loadImage(String uri, ImageView imageView, final DonutProgress donutProgress) {
        // With null options, this call uses the defaults set in the constructor.
        ImageLoader.getInstance().displayImage(uri, imageView, null, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // Reset to 0 first, so a reused donut doesn't show the previous image's
                // percentage.
                donutProgress.setProgress(0);
                donutProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                donutProgress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                donutProgress.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                donutProgress.setVisibility(View.GONE);
            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // An integer percentage of bytes loaded: 512 of 2048 gives 51200 / 2048 = 25.
                donutProgress.setProgress(current * 100 / total);
            }
        });
    }

    private static void setVisibility(ProgressBar progressBar, int visibility) {
        // The bar is optional, so a null bar is skipped.
        if (progressBar != null) {
            progressBar.setVisibility(visibility);
        }
    }

    /**
     * The file of a loaded image in the disk cache, or null when it is not there.
     */
    public static File getCachedFile(String uri) {
        // Finds only images loaded with disk caching on, which the defaults here turn on.
        return DiskCacheUtils.findInCache(uri, ImageLoader.getInstance().getDiskCache());
    }
}
