package com.oblatia.laputasuegra.manager;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.util.UtilsAndroid;

import java.io.File;

/**
 * Media store on S3. The address and the keys are the system properties laputa.s3.endpoint,
 * laputa.s3.accessKey and laputa.s3.secretKey. Uploads and downloads block, so they run off the
 * main thread.
 */
public class AmazonS3Manager {

    //Bucket
    public final static String BUCKET = "sample-media-bucket";

    //Object
    private AmazonS3Client s3Client;

    public AmazonS3Manager(Context context) {
        // Bodies are sent whole: this SDK signs every version 4 upload in aws-chunked form (it
        // ignores disableChunkedEncoding), which an S3 server that does not decode it stores as is.
        s3Client = new AmazonS3Client(new BasicAWSCredentials(
                System.getProperty("laputa.s3.accessKey", ""),
                System.getProperty("laputa.s3.secretKey", "")),
                new ClientConfiguration().withSignerOverride("S3SignerType"));
        // setRegion also sets the endpoint, so the endpoint property is applied after it. In the
        // other order the property would be overwritten.
        s3Client.setRegion(Region.getRegion(Regions.EU_WEST_1));
        s3Client.setEndpoint(System.getProperty("laputa.s3.endpoint", "https://s3-eu-west-1.amazonaws.com"));
        // The bucket goes in the path, as in the addresses FileParse stores.
        s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
    }

    /**
     * Key names use only upper-case letters and digits.
     */
    public static String generateRandomFilename(int length) {
        return UtilsAndroid.randomString(length);
    }

    /**
     * Puts the local file under getUriToUpload(), and a video's cover under the same key plus "c".
     * Throws when the upload fails.
     */
    public void upload(FileParse fileParse) {
        // The progress listener is on the video's request only, so the count it builds covers the
        // video's bytes and can be compared with its size.
        PutObjectRequest request = new PutObjectRequest(BUCKET, fileParse.getUriToUpload(), fileParse.getLocalFile());
        request.setGeneralProgressListener(progressListener(fileParse));
        s3Client.putObject(request);
        if (fileParse.isVideo()) {
            // The cover goes up without a listener, after the video, and is only sent for videos.
            // A failure here throws after the video is already stored.
            s3Client.putObject(BUCKET, fileParse.getUriToUpload() + "c", fileParse.getCoverLocalFile());
        }
    }

    /**
     * Fetches the video into the movies folder and returns the file. The key is the part of the
     * stored address after the bucket.
     */
    public File downloadVideo(FileParse fileParse) {
        String address = fileParse.getAWSS3file();
        // Everything after the first "sample-media-bucket/" is the key. For example,
        // ".../sample-media-bucket/tests/ab_vid" gives "tests/ab_vid".
        String key = address.substring(address.indexOf(BUCKET + "/") + BUCKET.length() + 1);
        File file = new File(MultimediaManager.getMoviesFolder(), fileParse.getNameForLocalStorage() + ".mp4");
        // The count still holds the upload's total, and the listener adds to it, so it starts
        // again from 0.
        fileParse.setBytesTransferred(0);
        GetObjectRequest request = new GetObjectRequest(BUCKET, key);
        request.setGeneralProgressListener(progressListener(fileParse));
        s3Client.getObject(request, file);
        return file;
    }

    /**
     * A new listener for each transfer. It runs on the thread the SDK reports progress on, so the
     * count is shared with whoever reads it.
     */
    private ProgressListener progressListener(final FileParse fileParse) {
        return new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                // Each event carries the bytes moved since the one before.
                fileParse.setBytesTransferred(fileParse.getBytesTransferred() + progressEvent.getBytesTransferred());
                fileParse.updateProgressBar();
            }
        };
    }
}
