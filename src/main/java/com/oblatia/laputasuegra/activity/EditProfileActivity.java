/*
 * Lets the current wedding user edit their display name, relationship label and profile photo. A
 * caller opens it through startActivity, which puts the listener in a static field that the save
 * button and the photo upload later notify. onWeddingLoaded fills the views from the inherited
 * mWeddingUserParse and wires every click handler. An empty relationship at once starts a chain of
 * choice dialogs, and the final pick is written to both the label and mWeddingUserParse. A chosen
 * photo returns through onUserPhotoReadyListener, is decoded with a 280 by 280 target size and
 * shown, then uploaded on a background thread as a medium picture and a 64-pixel-wide small
 * picture.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.Config;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class EditProfileActivity extends WeddingActivity {

    /**
     * Width in pixels of the uploaded small picture. Its height follows the decoded bitmap's
     * aspect ratio, so a 280 by 210 bitmap gives 64 by 48.
     */
    private int PHOTO_SMALL_WIDTH = 64;
    /**
     * Used for both width and height of the target size handed to the image loader when a newly
     * chosen photo is decoded.
     */
    private int PHOTO_MEDIUM_WIDTH = 280;

    private TextView save;
    private ImageView profilePhoto;
    private EditText name;
    private TextView relative;
    private ProgressBar progressBar;
    /**
     * Static so that the static startActivity can hand the listener over without the Intent. A
     * later startActivity call replaces it for any instance still open.
     */
    private static EditProfileListener editProfileListener;

    /**
     * OnPhotoReady listener.
     */
    public MultimediaManager.OnPhotoReady onUserPhotoReadyListener;

    /**
     * Listener notified of changes to the profile.
     */
    public interface EditProfileListener {
        /**
         * Called when the profile data has changed.
         */
        void onProfileDataChanged();

        /**
         * Called in setParseProfilePhoto before a chosen photo is decoded.
         */
        void onChangingPhoto();

        /**
         * Called when a photo change ends without a successful user save: the image failed to
         * load, the upload threw, or the final save reported an error.
         */
        void onChangedPhoto();


    }

    /**
     * Stores the listener before launching, so the new instance can read it from the static field.
     * The Intent carries no extras.
     */
    public static void startActivity(Activity activity, EditProfileListener listener) {
        Intent intent = new Intent(activity, EditProfileActivity.class);
        editProfileListener = listener;
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setBackActionBar(getString(R.string.profile));
        // Only looks up views here. Text, images and click handlers are set later in
        // onWeddingLoaded.
        initViews();
    }

    @Override
    protected void onWeddingLoaded() {
        name.setText(mWeddingUserParse.getFieldUser().getDisplayName());

        // Without a medium picture the image view is cleared, not given a placeholder.
        if(mWeddingUserParse.getFieldUser().getProfilePictureMedium() != null) {
            UniversalImageLoaderManager.loadImage(mWeddingUserParse.getFieldUser().getProfilePictureMedium().getUrl(), profilePhoto, progressBar);
        } else {
            profilePhoto.setImageDrawable(null);
        }

        // A missing or empty relationship opens the question dialogs straight away: the couple
        // flow for isNovio users, otherwise the guest flow.
        if(mWeddingUserParse.getFieldRelationship() != null && !mWeddingUserParse.getFieldRelationship().isEmpty()) {
            relative.setText(mWeddingUserParse.getFieldRelationship());
        } else {
            if(mWeddingUserParse.isNovio()) {
                askCouple();
            } else {
                askNoCouple();
            }
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // name.length() counts the characters now in the field. If the configured minimum
                // were 3, "Al" would show the warning and "Ana" would be accepted.
                if(name.length() >= Config.getMinUsernameNumCharacters()) {
                    mWeddingUserParse.getFieldUser().setDisplayName(name.getText().toString());
                    // The save runs in the background and the activity finishes without waiting
                    // for it, so the listener is told of the change before the server answers.
                    mWeddingUserParse.getFieldUser().saveInBackground();
                    editProfileListener.onProfileDataChanged();
                    finish();
                } else {
                    UtilsDialogs.showOkDialog(EditProfileActivity.this, getString(R.string.error), getString(R.string.short_name_warning, Config.getMinUsernameNumCharacters()));
                }
            }
        });

        profilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPhotoFromDialog();
            }
        });

        // A successful pick goes to setParseProfilePhoto, an error is shown in a dialog, and a
        // cancel does nothing.
        onUserPhotoReadyListener = new MultimediaManager.OnPhotoReady() {
            @Override
            public void onSuccess(Uri uri) {
                setParseProfilePhoto(uri);

            }

            @Override
            public void onError(String error) {
                UtilsDialogs.showOkDialog(EditProfileActivity.this, getString(R.string.error), error);
            }

            @Override
            public void onCanceled() {

            }
        };

        // Tapping the label reopens the same dialog chain, so a relationship already set can be
        // changed.
        relative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mWeddingUserParse.isNovio()) {
                    askCouple();
                } else {
                    askNoCouple();
                }
            }
        });

    }

    /**
     * Needs the inflated layout, so onCreate calls it right after setContentView.
     */
    public void initViews() {
        profilePhoto = (ImageView) findViewById(R.id.profilePhoto);
        name = (EditText) findViewById(R.id.name);
        save = (TextView) findViewById(R.id.save);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        relative = (TextView) findViewById(R.id.relative);
    }

    private void showAddPhotoFromDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(R.array.postphoto_methods, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The indices follow the order of the postphoto_methods array: 0 opens the camera,
                // 1 the gallery, and any other item does nothing.
                if (which == 0) {
                    // Take from camera
                    addPhotoFromCamera();
                } else if (which == 1) {
                    // Take from gallery
                    addPhotoFromGallery();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Take a profile photo from the camera.
     */
    private void addPhotoFromCamera() {
        // Take photo
        boolean success = getSession().getMultimediaManager().takePhoto(this, onUserPhotoReadyListener);

        // A false result from takePhoto is reported as a camera error dialog.
        if (!success) {
            UtilsDialogs.showOkDialog(this, R.string.error, R.string.camera_error);
        }
    }

    /**
     * Pick a profile photo from the gallery.
     */
    private void addPhotoFromGallery() {
        getSession().getMultimediaManager().selectPhoto(this, onUserPhotoReadyListener);
    }

    /**
     * Show the selected photo and save it to Parse as the user's profile pictures.
     * @param bitmapUri the Uri of the bitmap.
     */
    private void setParseProfilePhoto(final Uri bitmapUri) {
        // Marks the start of the photo change. The failure paths below end it with onChangedPhoto,
        // and a successful user save ends it with onProfileDataChanged.
        editProfileListener.onChangingPhoto();
        ImageSize targetSize = new ImageSize(PHOTO_MEDIUM_WIDTH, PHOTO_MEDIUM_WIDTH);
        // The loader decodes the URI asynchronously. A failure is routed into onLoadingComplete
        // with a null bitmap, so both outcomes share one handler.
        ImageLoader.getInstance().loadImage(bitmapUri.toString(), targetSize, new SimpleImageLoadingListener(){
        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            onLoadingComplete(imageUri, view, null);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
            // A null bitmap means the image did not load; nothing is uploaded and the photo-change
            // state ends.
            if (bitmap == null) {
                // There was an error loading the image
                editProfileListener.onChangedPhoto();
            } else {
                // The new photo is shown before any upload begins.
                profilePhoto.setImageBitmap(bitmap);
                try {
                    // The upload runs off the main thread because the small file is saved with the
                    // blocking file.save() further down.
                    new AsyncTask<Void, Void, Void>() {
                           @Override
                           protected Void doInBackground(Void... voids) {
                       try {
                           // Uses the Parse current user, cast to UserParse; a cast failure lands
                           // in the catch below.
                           UserParse cloudUser = (UserParse) ParseUser.getCurrentUser();
                           // The medium picture is the decoded bitmap as returned by the loader,
                           // encoded to bytes.
                           byte[] image = MultimediaManager.bitmap2bytearray(bitmap);
                           ParseFile file = new ParseFile(image);
                           file.saveInBackground();
                           cloudUser.setProfilePictureMedium(file);
                           cloudUser.saveInBackground();

                           // A 210 wide by 280 high bitmap gives a ratio of 0.75, so the small
                           // height is round(64 / 0.75) = 85.
                           float aspectRatio = bitmap.getWidth() /
                                   (float) bitmap.getHeight();
                           int width = PHOTO_SMALL_WIDTH;
                           int height = Math.round(width / aspectRatio);
                           Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                           image = MultimediaManager.bitmap2bytearray(scaledBitmap);
                           file = new ParseFile(image);
                           // This save blocks the worker thread until the small file is stored,
                           // and a failure throws into the catch below.
                           file.save();
                           cloudUser.setProfilePictureSmall(file);
                           // On success the listener gets onProfileDataChanged, otherwise
                           // onChangedPhoto. If no listener was set, it is skipped.
                           cloudUser.saveInBackground(new SaveCallback() {
                               @Override
                               public void done(ParseException e) {
                                   if(editProfileListener != null) {
                                       if(e == null) {
                                           editProfileListener.onProfileDataChanged();
                                       } else {
                                           editProfileListener.onChangedPhoto();
                                       }
                                   }
                               }
                           });
                       } catch (Exception e) {
                           e.printStackTrace();
                           // A failed upload ends the photo-change state on the main thread, as a
                           // failed save of the user does.
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   if(editProfileListener != null) {
                                       editProfileListener.onChangedPhoto();
                                   }
                               }
                           });
                       }
                        return null;
                     }
                     }.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        } } });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each activity result goes to the multimedia manager together with this activity. The
        // returned boolean leads to no action.
        if (getSession().getMultimediaManager().onActivityResult(requestCode, resultCode, intent, this)) {

        }
    }

    /**
     * Couple flow: the chosen option's text becomes the relationship unchanged.
     */
    private void askCouple() {
        final CharSequence[] options = {getString(R.string.girlfrind), getString(R.string.boyfriend)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ask_boyfriend_or_girlfriend));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                relative.setText(options[which]);
                mWeddingUserParse.setFieldRelationship(options[which].toString());
            }
        });
        builder.create().show();
    }

    /**
     * Guest flow, first step: index 0 goes to the family questions, any other index to the
     * non-family ones.
     */
    private void askNoCouple() {
        final CharSequence[] options = {getString(R.string.family), getString(R.string.known)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ask_relationship_family_or_not));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    askFamily();
                } else {
                    askNoFamily();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Asks which side of the couple the user is related to. The matching phrase is later appended
     * after the relation chosen in askFamilyRelationWith.
     */
    private void askFamily() {
        final CharSequence[] options = {getString(R.string.girlfrind), getString(R.string.boyfriend)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ask_relationship_family));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    askFamilyRelationWith(getString(R.string.relationship_with_girlfriend));
                } else if (which == 1) {
                    askFamilyRelationWith(getString(R.string.relationship_with_boyfriend));
                }
            }
        });
        builder.create().show();
    }

    /**
     * Same as askFamily, plus a third choice for both sides, which passes the
     * relationship_with_both phrase.
     */
    private void askNoFamily() {
        final CharSequence[] options = {getString(R.string.girlfrind), getString(R.string.boyfriend), getString(R.string.both)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ask_relationship_no_family));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    askNoFamilyRelationWith(getString(R.string.relationship_with_girlfriend));
                } else if (which == 1) {
                    askNoFamilyRelationWith(getString(R.string.relationship_with_boyfriend));
                } else {
                    askNoFamilyRelationWith(getString(R.string.relationship_with_both));
                }
            }
        });
        builder.create().show();
    }

    private void askNoFamilyRelationWith(final String relationWith) {
        final CharSequence[] options = {getString(R.string.female_friend), getString(R.string.male_friend), getString(R.string.other)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ask_relationship_kind));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String text;
                // Index 2, the last option, stores the guest word instead of its own text. Picking
                // index 0 with the girlfriend phrase stores the female_friend text, a space, then
                // relationship_with_girlfriend.
                if (which == 2) {
                    text = getString(R.string.guest) + " " + relationWith;
                } else {
                    text = options[which].toString() + " " + relationWith;
                }
                relative.setText(text);
                mWeddingUserParse.setFieldRelationship(text);
            }
        });
        builder.create().show();
    }

    private void askFamilyRelationWith(final String relationWith) {
        final CharSequence[] options = {getString(R.string.mother), getString(R.string.father), getString(R.string.sister), getString(R.string.brother), getString(R.string.aunt),
        getString(R.string.uncle), getString(R.string.cousin_female), getString(R.string.cousein_male), getString(R.string.other)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.ask_relationship_kind));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String text;
                // Index 8 is the ninth and last option; it stores the family word in place of its
                // own text, followed by a space and the side phrase.
                if (which == 8) {
                    text = getString(R.string.family) + " " + relationWith;
                } else {
                    text = options[which].toString() + " " + relationWith;
                }
                relative.setText(text);
                mWeddingUserParse.setFieldRelationship(text);
            }
        });
        builder.create().show();
    }

}
