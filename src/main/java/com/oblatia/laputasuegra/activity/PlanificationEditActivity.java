/*
 * Lets the user create a new wedding event or edit an existing one, with its name, phone, address,
 * date, photo and map location. onWeddingLoaded picks the mode from the EVENT_ID extra. With an
 * id, it loads the event on a background task and closes the screen if none is found; without one,
 * it builds a new event for the loaded wedding; both paths then call initViews, which wires the
 * fields, the date picker, the save button and the map. Typed values stay in the views until
 * setEventValues copies them into mEvent, whereas a chosen photo is uploaded and picked
 * coordinates are set on mEvent as soon as they arrive. The map fragment calls onMapReady, which
 * shows the stored location, and onActivityResult moves the marker when the location screen
 * returns coordinates.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.EventsParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PlanificationEditActivity extends WeddingActivity implements OnMapReadyCallback {

    /**
     * Receives the outcome of photo selection started from the photo view; it is created in
     * onCreate, so it exists before initViews hands it to the multimedia manager.
     */
    public MultimediaManager.OnPhotoReady onPhotoReadyListener;

    /**
     * Event being created or edited; it is null until onWeddingLoaded sets it, and initViews,
     * which every handler below depends on, only runs after that.
     */
    private EventsParse mEvent;
    private TextView mapTextView;
    private TextView selectTime;
    private SimpleDateFormat dateFormat;

    private EditText nameEvent;
    private EditText nameLocation;
    private EditText phone;
    private ImageView photo;
    private ProgressBar progressBar;
    private ImageView imagePlaceholder;

    private AsyncTask<Void, Void, Boolean> loadEventTask;
    private SlideDateTimeListener dateListener;
    /**
     * Date chosen in this screen; it stays null until the picker reports a date, and while null
     * setEventValues keeps the event's stored date.
     */
    private Date editedDate;

    private TextView save;
    /**
     * Static, so its value is shared by every instance of this screen; it is set from the intent
     * each time the wedding loads and set again after the map button's first save.
     */
    private static boolean editing;
    /**
     * Intent extra key holding the object id of the event to edit; its presence selects edit mode.
     */
    protected static final String EVENT_ID = "EVENT_ID";
    private GoogleMap map;
    private Marker marker;

    /**
     * Opens the screen to create a new event, since no EVENT_ID extra is set.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, PlanificationEditActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Opens the screen in edit mode for the event with the given object id.
     */
    public static void startActivityToEdit(Activity activity, String eventId) {
        Intent intent = new Intent(activity, PlanificationEditActivity.class);
        intent.putExtra(EVENT_ID, eventId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planification_edit);
        // Two-digit day, month and year followed by 24-hour time, used both for the stored date
        // and for a newly picked one.
        dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
        // After a pick, the label shows the new date and its click handler is replaced so that
        // reopening the picker starts from the picked date, not the event's stored one.
        dateListener = new SlideDateTimeListener() {

            @Override
            public void onDateTimeSet(Date date) {
                editedDate = date;
                selectTime.setText(dateFormat.format(date));
                selectTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                                .setListener(dateListener)
                                .setInitialDate(editedDate)
                                .setIs24HourTime(true)
                                .build()
                                .show();
                    }
                });
            }

            // Cancelling leaves editedDate and the label unchanged.
            @Override
            public void onDateTimeCancel() {

            }
        };
        // A chosen photo is uploaded through setParsePhoto, and the placeholder is dimmed so the
        // photo shows through.
        onPhotoReadyListener = new MultimediaManager.OnPhotoReady() {
            @Override
            public void onSuccess(Uri fileUri) {
                setParsePhoto(fileUri);
                imagePlaceholder.setAlpha(0.3f);
            }

            @Override
            public void onError(String message) {
                UtilsDialogs.showOkDialog(PlanificationEditActivity.this, getString(R.string.error), message);
            }

            @Override
            public void onCanceled() {

            }
        };
    }

    @Override
    protected void onWeddingLoaded() {

        //Comprobamos si estamos entrando por edici√≥n o por alta.
        if (getIntent().getStringExtra(EVENT_ID) != null) {
            editing = true;
        } else {
            editing = false;
        }
        if (editing) {
            progress.show();
            // findEvent runs off the main thread; the task always returns true, so onPostExecute
            // judges success by whether mEvent is null.
            loadEventTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    mEvent = EventsParse.findEvent(getIntent().getStringExtra(EVENT_ID));
                    return true;
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    progress.dismiss();

                    // An id that finds no event closes the screen instead of showing empty fields.
                    if (mEvent != null) {
                        initViews();
                    } else {
                        finish();
                    }
                }
            };
            loadEventTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // A new event is bound to the loaded wedding and has no object id until its first
            // save.
            mEvent = new EventsParse(mWedding);
            initViews();
        }
    }

    /**
     * Must run after mEvent is set, since the edit branch reads its fields and the handlers wired
     * here use it.
     */
    private void initViews() {
        //Barra superior.
        setBackActionBar(getString(R.string.planification));
        //Definir campos.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        nameEvent = (EditText) findViewById(R.id.nameEvent);
        phone = (EditText) findViewById(R.id.phone);
        nameLocation = (EditText) findViewById(R.id.nameLocation);
        photo = (ImageView) findViewById(R.id.photo);
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSession().getMultimediaManager().selectPhoto(PlanificationEditActivity.this, onPhotoReadyListener);
            }
        });
        imagePlaceholder = (ImageView) findViewById(R.id.imagePlaceholder);
        selectTime = (TextView) findViewById(R.id.selectTime);

        if (editing) {
            TextView actionTitle = (TextView) mCustomBar.findViewById(R.id.actionTitle);
            actionTitle.setText(R.string.edit_event_title);

            //Si estamos editando hay que recuperar los datos y mostrarlo en cada uno de los campos.
            nameEvent.setText(mEvent.getFieldName());
            phone.setText(mEvent.getFieldPhone());
            nameLocation.setText(mEvent.getFieldAddress());
            // The stored photo is loaded by its URL and the placeholder is dimmed, as for a
            // freshly picked photo.
            if (mEvent.getFieldImage1() != null) {
                UniversalImageLoaderManager.loadImage(mEvent.getFieldImage1().getUrl(), photo, (ProgressBar) null);
                imagePlaceholder.setAlpha(0.3f);
            }
            // Formateo de fecha.
            if (mEvent.getFieldDate() != null) {
                selectTime.setText(dateFormat.format(mEvent.getFieldDate()));
            }

            // Another handler is assigned to selectTime after this branch in both modes, so that
            // later assignment is the one in effect.
            selectTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createPicker();
                }
            });
        } else {
            TextView actionTitle = (TextView) mCustomBar.findViewById(R.id.actionTitle);
            actionTitle.setText(R.string.new_event_title);

        }
        // In both modes the picker opens at the event's stored date, or at the current time when
        // there is none.
        selectTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPicker();
            }
        });

        //Guardar el evento.
        save = (TextView) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the form into mEvent before saving, so the saved object holds what is on
                // screen.
                setEventValues();
                progress.show();
                // The screen closes only once the save succeeded; a failure is shown and the
                // edits stay on screen.
                mEvent.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        progress.dismiss();
                        if (e == null) {
                            finish();
                        } else {
                            UtilsDialogs.showOkDialog(PlanificationEditActivity.this, getString(R.string.error), e.getMessage());
                        }
                    }
                });
            }
        });

        // Entrar en la Activity de Mapa
        mapTextView = (TextView) findViewById(R.id.mapTextView);
        mapTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location screen is opened only for an event that has an object id; an event
                // that already has one opens it at once.
                if (mEvent.getObjectId() != null) {
                    SetLocationActivity.startActivityToEdit(PlanificationEditActivity.this, mEvent.getFieldLocationLatLng());
                } else {
                    // A new event is saved first to obtain an object id. On success the id is put
                    // into the intent and editing is set, so a later onWeddingLoaded reloads this
                    // event instead of creating another. The form values are copied into mEvent
                    // only after this save, so they reach the server with the next save.
                    progress.show();
                    mEvent.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            progress.dismiss();
                            if ( e == null) {
                                setEventValues();
                                getIntent().putExtra(PlanificationEditActivity.EVENT_ID, mEvent.getObjectId());
                                editing = true;
                                SetLocationActivity.startActivityToEdit(PlanificationEditActivity.this, mEvent.getFieldLocationLatLng());
                            } else {
                                UtilsDialogs.showOkDialog(PlanificationEditActivity.this, getString(R.string.error), e.getMessage());
                            }
                        }
                    });
                }
            }
        });

        // The map is prepared asynchronously; onMapReady draws the stored location once the map is
        // available.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }


    /**
     * Name and address are always copied, even when empty. The date is copied only when one was
     * picked, and the phone only when its box is not empty, so an empty phone box leaves any
     * stored number in place.
     */
    private void setEventValues() {
        if (editedDate != null) {
            mEvent.setFieldDate(editedDate);
        }
        mEvent.setFieldName(nameEvent.getText().toString());
        mEvent.setFieldAddress(nameLocation.getText().toString());
        if (!phone.getText().toString().isEmpty()) {
            mEvent.setFieldPhone(phone.getText().toString());
        }
    }

    /**
     * Opens a 24-hour date and time picker whose result goes to dateListener, starting at the
     * event's stored date or, when none is stored, at the current time.
     */
    private void createPicker() {
        if(mEvent.getFieldDate() != null ){
            new SlideDateTimePicker.Builder(getSupportFragmentManager())
                    .setListener(dateListener)
                    .setInitialDate(mEvent.getFieldDate() )
                    .setIs24HourTime(true)
                    .build()
                    .show();
        }else{
            new SlideDateTimePicker.Builder(getSupportFragmentManager())
                    .setListener(dateListener)
                    .setInitialDate(new Date())
                    .setIs24HourTime(true)
                    .build()
                    .show();
        }
    }

    /**
     * Decodes the chosen image at a 640 by 640 target size and shows it. A background task then
     * converts it to bytes, attaches it to the event as a new file and saves the event.
     */
    private void setParsePhoto(Uri fileUri) {
        ImageSize targetSize = new ImageSize(640, 640);
        ImageLoader.getInstance().loadImage(fileUri.toString(), targetSize, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
                // When decoding yields no bitmap, nothing is shown or uploaded.
                if (bitmap != null) {
                    photo.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.VISIBLE);
                    try {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    byte[] bytearray = MultimediaManager.bitmap2bytearray(bitmap);
                                    ParseFile file = new ParseFile(bytearray);
                                    file.saveInBackground();
                                    mEvent.setFieldImage1(file);
                                    // The event save's callback hides the progress bar; on an
                                    // error it shows the message in a toast and clears the
                                    // preview.
                                    mEvent.saveInBackground(new SaveCallback() {
                                        public void done(ParseException ex) {
                                            progressBar.setVisibility(View.GONE);
                                            if ( ex != null) {
                                                Toast.makeText(PlanificationEditActivity.this, ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                photo.setImageResource(0);
                                            }

                                        }
                                    });
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // The photo was not attached: the preview is cleared and the
                                    // user told, as for a failed save.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressBar.setVisibility(View.GONE);
                                            Toast.makeText(PlanificationEditActivity.this, R.string.error, Toast.LENGTH_LONG).show();
                                            photo.setImageResource(0);
                                        }
                                    });
                                }
                                return null;
                            }
                        }.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The multimedia manager sees each result first. Only results it does not handle and that came
     * back with RESULT_OK are read as coordinates from the location screen, and a missing extra
     * defaults to -1.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(!getSession().getMultimediaManager().onActivityResult(requestCode, resultCode, data, this)){
            if (resultCode == Activity.RESULT_OK) {
                LatLng coords = new LatLng(data.getDoubleExtra(SetLocationActivity.COORDS_LAT, -1), data.getDoubleExtra(SetLocationActivity.COORDS_LONG, -1));
                // No save is made here; the coordinates are set on mEvent and shown on the map.
                mEvent.setFieldLocation(coords);
                setMarker(coords);
            }
        }
    }

    /**
     * Scrolling is disabled so the map stays on the event's spot, while zoom controls stay on. A
     * stored location centres the camera at zoom level 15 and gets a marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.clear();
        map.getUiSettings().setScrollGesturesEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(true);

        if (mEvent.getFieldLocation() != null) {
            LatLng coords = new LatLng(mEvent.getFieldLocation().getLatitude(), mEvent.getFieldLocation().getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 15));
            setMarker(coords);
        }
    }

    /**
     * Needs onMapReady to have set map. The map is cleared before the marker is added, so only the
     * latest point is marked.
     */
    public void setMarker(LatLng point) {
        MarkerOptions markerOptions;

        map.clear();

        // Creating a marker
        markerOptions = new MarkerOptions().position(point)
                .title(getString(R.string.event_location_title));

        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_mark));
        // Placing the marker on the given position
        marker = map.addMarker(markerOptions);
    }


}
