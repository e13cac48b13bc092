/*
 * Lets the user edit a wedding's display details (couple name, title, text, countdown flag, date
 * and header image) and choose between a default and a custom header template. The base class
 * calls onWeddingLoaded, which fills every view from mWedding and mWeddingCustomized, so nothing
 * is bound in onCreate apart from the photo callback and the restored header choice. A picked
 * photo goes through the session's MultimediaManager. Its result, forwarded from onActivityResult,
 * reaches onPhotoReadyListener, which hands it to setParseHeaderPhoto to resize, show and upload
 * it. Saving writes an edited date to mWedding and then the other fields to mWeddingCustomized,
 * and the screen closes only when the second save succeeds.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.github.lguipeng.library.animcheckbox.AnimCheckBox;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.manager.TypefacesManager;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InformationEditActivity extends WeddingActivity {

    // Views for the two header templates
    private ImageView leftArrow;
    private ImageView leftDot;
    private ImageView rightArrow;
    private ImageView rightDot;
    private RelativeLayout defaultHeaderLayout;
    private RelativeLayout customHeaderLayout;

    private EditText name;
    private EditText title;
    private EditText description;
    private ImageView photo;
    private ImageView imagePlaceholder;
    private TextView dateText;
    private TextView save;
    private AnimCheckBox checkBoxCountdown;

    private SlideDateTimeListener dateListener;
    /**
     * Stays null until the user confirms a date in the picker. The Save button writes a date to
     * mWedding only when this is non-null, so a user who never opens the picker keeps the stored
     * date untouched.
     */
    private Date editedDate;

    /**
     * Pattern is two-digit day, month and year separated by dots, then " - " and a 24-hour
     * hour:minute, matching the picker's 24-hour mode.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd'.'MM'.'yy' - 'HH:mm");

    /**
     * Created in onCreate and passed to MultimediaManager.selectPhoto, so it exists before any
     * photo click can use it.
     */
    public MultimediaManager.OnPhotoReady onPhotoReadyListener;

    /**
     * Three states: null means no template has been shown yet, so the stored wedding setting
     * decides; true or false records which template is on screen. Only setDefaultHeaderLayout and
     * setCustomHeaderLayout assign true or false.
     */
    private Boolean forceCustomHeaderLayout;
    static final String FORCE_CUSTOM_HEADER = "FORCE_CUSTOM_HEADER";


    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, InformationEditActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_edit);

        // A successful pick starts the resize and upload, then fades the placeholder overlay to
        // 30% opacity, as initViews does when a header image already exists.
        onPhotoReadyListener = new MultimediaManager.OnPhotoReady() {
            @Override
            public void onSuccess(Uri fileUri) {
                setParseHeaderPhoto(fileUri);
                imagePlaceholder.setAlpha(0.3f);
            }

            @Override
            public void onError(String message) {
                UtilsDialogs.showOkDialog(InformationEditActivity.this, getString(R.string.error), message);
            }

            // Cancelling leaves the photo, the header file and the placeholder as they were.
            @Override
            public void onCanceled() {
            }
        };

        // Only a state restored after recreation carries a header choice, saved by
        // onSaveInstanceState once one was shown; otherwise it stays null so initViews falls back
        // to the stored wedding setting.
        if (savedInstanceState != null && savedInstanceState.containsKey(FORCE_CUSTOM_HEADER)) {
            forceCustomHeaderLayout = savedInstanceState.getBoolean(FORCE_CUSTOM_HEADER);
        } else {
            forceCustomHeaderLayout = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null choice is not written, so a restore after recreation also finds no key and keeps
        // null.
        if (forceCustomHeaderLayout != null) {
            outState.putBoolean(FORCE_CUSTOM_HEADER, forceCustomHeaderLayout);
        }
    }

    @Override
    protected void onWeddingLoaded() {
        // Views are filled from mWedding and mWeddingCustomized, so they are set up only once the
        // base class reports that these are loaded.
        setBackActionBar(getString(R.string.information));
        initViews();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (getSession().getMultimediaManager().onActivityResult(requestCode, resultCode, data, this)) {
            // Callback onPhotoReady triggered
        }
    }


    private void initViews() {
        name = (EditText) findViewById(R.id.name);
        name.setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_HELVETICA));
        name.setText(mWeddingCustomized.getMarryName());
        description = (EditText) findViewById(R.id.description);
        description.setText(mWeddingCustomized.getMarryText());
        title = (EditText) findViewById(R.id.title);
        title.setText(mWeddingCustomized.getMarryTitle());

        checkBoxCountdown = (AnimCheckBox) findViewById(R.id.checkBoxCountdown);
        checkBoxCountdown.setChecked(mWeddingCustomized.getMarryCountdown());

        defaultHeaderLayout = (RelativeLayout) findViewById(R.id.defaultHeaderLayout);
        customHeaderLayout = (RelativeLayout) findViewById(R.id.customHeaderLayout);

        photo = (ImageView) findViewById(R.id.photo);
        imagePlaceholder = (ImageView) findViewById(R.id.imagePlaceholder);

        dateText = (TextView) findViewById(R.id.dateText);
        // A wedding with no date leaves dateText with the text it already has.
        if (mWedding.getDate() != null) {
            dateText.setText(dateFormat.format(mWedding.getDate()));
        }

        // Initialize date picker
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createPicker();
            }
        });

        // On confirm, the date is kept in editedDate and shown, and the click listener is
        // replaced. Later taps then reopen the picker at the edited date instead of the stored
        // wedding date that createPicker uses.
        dateListener = new SlideDateTimeListener() {
            @Override
            public void onDateTimeSet(Date date) {
                editedDate = date;
                dateText.setText(dateFormat.format(date));
                dateText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                                .setListener(dateListener)
                                .setInitialDate(editedDate)
                                .setIs24HourTime(true)
                                .build()
                                .show();
                    }
                });
            }

            @Override
            public void onDateTimeCancel() {
                // Overriding onDateTimeCancel() is optional.
            }
        };

        save = (TextView) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Save Wedding (if changes) and WeddingCustomized
                progress = new ProgressDialog(InformationEditActivity.this);
                progress.setMessage(getString(R.string.wait_a_moment));
                progress.show();

                // The wedding save runs without a callback and separately from the customized
                // save; only the customized save decides whether the screen closes.
                if (editedDate != null) {
                    mWedding.setDate(editedDate);
                    mWedding.saveInBackground();
                }

                saveWeddingCustomized();
            }
        });

        // An existing header image is loaded from its URL into the photo view without a progress
        // bar.
        if (mWeddingCustomized.getMarryImgHeader() != null) {
            UniversalImageLoaderManager.loadImage(mWeddingCustomized.getMarryImgHeader().getUrl(),
                    photo, (ProgressBar) null);
            imagePlaceholder.setAlpha(0.3f);
        }

        /**
         * Listeners to change between headers
         */
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSession().getMultimediaManager().selectPhoto(InformationEditActivity.this, onPhotoReadyListener);
            }
        });

        // The left arrow and left dot both switch to the default template; the right arrow and
        // right dot switch to the custom one.
        leftArrow = (ImageView) findViewById(R.id.leftArrow);
        leftArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultHeaderLayout();
            }
        });

        leftDot = (ImageView) findViewById(R.id.leftDot);
        leftDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultHeaderLayout();
            }
        });

        rightArrow = (ImageView) findViewById(R.id.rightArrow);
        rightArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCustomHeaderLayout();
            }
        });

        rightDot = (ImageView) findViewById(R.id.rightDot);
        rightDot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCustomHeaderLayout();
            }
        });

        // Picks the first template shown. For example, if the custom template was on screen before
        // a rotation, the restored true shows it again even when the stored setting says default.
        if (forceCustomHeaderLayout == null) {
            if (mWeddingCustomized.getMarryDefaultHeader()) {
                setDefaultHeaderLayout();
            } else {
                setCustomHeaderLayout();
            }
        } else {
            if (forceCustomHeaderLayout) {
                setCustomHeaderLayout();
            } else {
                setDefaultHeaderLayout();
            }
        }
    }

    /**
     * Dims the left arrow and right dot and shows the left dot and right arrow at full opacity,
     * the reverse of setCustomHeaderLayout. It records false so that saving and
     * onSaveInstanceState see the choice.
     */
    private void setDefaultHeaderLayout() {
        leftArrow.setAlpha(0.5f);
        rightArrow.setAlpha(1f);
        rightDot.setAlpha(0.5f);
        leftDot.setAlpha(1f);

        defaultHeaderLayout.setVisibility(View.VISIBLE);
        customHeaderLayout.setVisibility(View.GONE);

        forceCustomHeaderLayout = false;
    }

    private void setCustomHeaderLayout() {
        leftArrow.setAlpha(1f);
        rightArrow.setAlpha(0.5f);
        rightDot.setAlpha(1f);
        leftDot.setAlpha(0.5f);

        defaultHeaderLayout.setVisibility(View.GONE);
        customHeaderLayout.setVisibility(View.VISIBLE);

        forceCustomHeaderLayout = true;
    }


    private void saveWeddingCustomized() {
        mWeddingCustomized.setMarryName(name.getText().toString());
        mWeddingCustomized.setMarryTitle(title.getText().toString());
        mWeddingCustomized.setMarryText(description.getText().toString());
        mWeddingCustomized.setMarryCountdown(checkBoxCountdown.isChecked());

        // initViews has already called one of the two layout methods, so the unboxed choice has a
        // value here. The custom header is stored only if an image exists. For example, if the
        // custom template is chosen but no photo was ever set, the default header flag is saved as
        // true.
        if (forceCustomHeaderLayout && mWeddingCustomized.getMarryImgHeader() != null) {
            mWeddingCustomized.setMarryDefaultHeader(false);
        } else {
            mWeddingCustomized.setMarryDefaultHeader(true);
        }

        // The screen closes once the save succeeded; a failed save shows the error and keeps the
        // edits on screen.
        mWeddingCustomized.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    InformationEditActivity.this.finish();
                } else {
                    progress.dismiss();
                    UtilsDialogs.showOkDialog(InformationEditActivity.this, getString(R.string.error), e.getMessage());
                }
            }
        });
    }

    /**
     * Opens a 24-hour picker starting at the stored wedding date, or at the current time when the
     * wedding has no date.
     */
    private void createPicker() {
        if (mWedding.getDate() != null) {
            new SlideDateTimePicker.Builder(getSupportFragmentManager())
                    .setListener(dateListener)
                    .setInitialDate(mWedding.getDate())
                    .setIs24HourTime(true)
                    .build()
                    .show();
        } else {
            new SlideDateTimePicker.Builder(getSupportFragmentManager())
                    .setListener(dateListener)
                    .setInitialDate(new Date())
                    .setIs24HourTime(true)
                    .build()
                    .show();
        }
    }


    /**
     * Decodes the chosen image and shows it in the photo view. It then turns the bitmap into bytes
     * on a background thread, wraps them in a ParseFile, starts its upload and sets it as the
     * header on mWeddingCustomized. The header is written to the server only when Save is pressed.
     */
    private void setParseHeaderPhoto(Uri fileUri) {
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.wait_a_moment));
        // Not cancelable, so the user cannot leave the dialog until the background upload step, or
        // a failed load of the image, dismisses it.
        progress.setCancelable(false);
        progress.show();

        // Universal Image Loader decodes the image scaled for this target size, which limits the
        // bitmap kept in memory and the bytes uploaded.
        ImageSize targetSize = new ImageSize(640, 640);
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(fileUri.toString(), targetSize, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                progress.dismiss();
                UtilsDialogs.showOkDialog(InformationEditActivity.this, R.string.error, R.string.file_read_error);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
                // A null bitmap is a failed load: the dialog is dismissed and the error shown.
                if (bitmap != null) {
                    photo.setImageBitmap(bitmap);
                    try {
                        // doInBackground runs off the main thread for the byte conversion, and
                        // onPostExecute runs on the main thread, where the dialog can be
                        // dismissed.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    // Any exception here leaves the header file unchanged, and
                                    // onPostExecute still dismisses the dialog.
                                    byte[] bytearray = MultimediaManager.bitmap2bytearray(bitmap);
                                    ParseFile parseFile = new ParseFile(bytearray);
                                    parseFile.saveInBackground();
                                    mWeddingCustomized.setMarryImgHeader(parseFile);
                                } catch (Exception ex) {
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                progress.dismiss();
                            }
                        }.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Sends a null bitmap down the failure path; onLoadingFailed does not read the
                    // null failReason.
                    onLoadingFailed(imageUri, view, null);
                }
            }
        });
    }
}
