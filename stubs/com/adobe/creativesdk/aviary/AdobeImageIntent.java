package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;

/*
 * Stand-in for the Adobe image editor's intent builder, which no registry serves. The editor is a
 * separate program on the device, so this only builds the intent that asks for it: the edit
 * action, the image to edit as data, the output uri under MediaStore.EXTRA_OUTPUT and the other
 * options as extras.
 */
public class AdobeImageIntent {

    public static class Builder {

        private final Intent mIntent = new Intent(Intent.ACTION_EDIT);

        public Builder(Context context) {
        }

        public Builder setData(Uri data) {
            mIntent.setDataAndType(data, "image/*");
            return this;
        }

        public Builder withOutput(Uri output) {
            mIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat format) {
            mIntent.putExtra("output-format", format.name());
            return this;
        }

        public Builder withOutputQuality(int quality) {
            mIntent.putExtra("output-quality", quality);
            return this;
        }

        public Builder withOutputSize(MegaPixels size) {
            mIntent.putExtra("output-size", size.name());
            return this;
        }

        public Builder withNoExitConfirmation(boolean noExitConfirmation) {
            mIntent.putExtra("no-exit-confirmation", noExitConfirmation);
            return this;
        }

        public Builder saveWithNoChanges(boolean saveWithNoChanges) {
            mIntent.putExtra("save-with-no-changes", saveWithNoChanges);
            return this;
        }

        public Builder withPreviewSize(int previewSize) {
            mIntent.putExtra("preview-size", previewSize);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
