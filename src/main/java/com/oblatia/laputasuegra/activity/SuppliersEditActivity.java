/*
 * Lets the user create or edit a supplier record stored through Parse, with text fields, a photo
 * and a map location. Once the wedding is loaded, onWeddingLoaded either fetches the supplier
 * named by the SUPPLIER_ID extra on a background task or builds a new one for the current wedding.
 * Only after that does initViews wire the fields, buttons and map, because they all read
 * mSupplier. Save copies the field text into the supplier and closes the screen after a successful
 * background save. Picking a location or a photo writes to the supplier at once, and an unsaved
 * supplier is saved before the location screen opens.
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
import com.oblatia.laputasuegra.model.SuppliersParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.SaveCallback;

public class SuppliersEditActivity extends WeddingActivity implements OnMapReadyCallback {

	/**
	 * Intent extra key for the supplier's objectId; whether it is present decides between edit
	 * mode and create mode.
	 */
	protected static final String SUPPLIER_ID = "SUPPLIER_ID";
	private TextView save;
	private EditText name;
	private EditText description;
	private EditText facebook;
	private EditText twitter;
	private EditText instagram;
	private EditText email;
	private EditText phone;
	private SuppliersParse mSupplier;
	private ImageView photo;
	private ProgressBar progressBar;
	/**
	 * Static, so every instance of this screen shares one value; onWeddingLoaded sets it before
	 * initViews reads it.
	 */
	private static boolean editing;
	private GoogleMap map;
	private ImageView imagePlaceholder;
	private TextView mapTextView;
	private Marker marker;
	private AsyncTask<Void, Void, Boolean> loadCreditTask;
	/**
	 * Passed to MultimediaManager.selectPhoto when the photo is tapped; a successful pick hands
	 * the uri to setParsePhoto.
	 */
	public MultimediaManager.OnPhotoReady onPhotoReadyListener;

	public static void startActivity(Activity activity) {
		Intent intent = new Intent(activity, SuppliersEditActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Opens the screen in edit mode, with the given id stored under SUPPLIER_ID.
	 */
	public static void startActivityToEdit(Activity activity, String creditId) {
		Intent intent = new Intent(activity, SuppliersEditActivity.class);
		intent.putExtra(SUPPLIER_ID, creditId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suppliers_edit);

		// Built in onCreate so that it exists before initViews sets up the photo click handler
		// that passes it along.
		onPhotoReadyListener = new MultimediaManager.OnPhotoReady() {

			@Override
			public void onSuccess(Uri fileUri) {
				setParsePhoto(fileUri);
				// The placeholder is dimmed to 0.3 alpha once a photo exists, the same as when an
				// existing image loads in initViews.
				imagePlaceholder.setAlpha(0.3f);
			}

			@Override
			public void onError(String error) {
				UtilsDialogs.showOkDialog(SuppliersEditActivity.this,
						getString(R.string.error), error);
			}

			@Override
			public void onCanceled() {

			}
		};
	}

	@Override
	protected void onWeddingLoaded() {
		if (getIntent().getStringExtra(SUPPLIER_ID) != null) {
			editing = true;
		} else {
			editing = false;
		}
		if (editing) {
			progress.show();
			// The lookup runs off the main thread, and the progress dialog stays up until
			// onPostExecute.
			loadCreditTask = new AsyncTask<Void, Void, Boolean>() {

				@Override
				protected Boolean doInBackground(Void... params) {
					mSupplier = SuppliersParse.findSupplier(getIntent()
							.getStringExtra(SuppliersEditActivity.SUPPLIER_ID));
					// Always returns true; whether the load worked is judged by mSupplier being
					// non-null in onPostExecute.
					return true;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					progress.dismiss();
					if (mSupplier != null) {
						initViews();
					} else {
						// If no supplier is found, the screen closes instead of showing empty
						// fields.
						finish();
					}
				}

			};
			loadCreditTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			// The new supplier is tied to the loaded wedding and has no objectId until its first
			// save.
			mSupplier = new SuppliersParse(mWedding);
			initViews();
		}

	}

	private void initViews() {
		setBackActionBar(getString(R.string.drawer_credits));

		name = (EditText) findViewById(R.id.name);
		description = (EditText) findViewById(R.id.description);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		facebook = (EditText) findViewById(R.id.facebook);
		twitter = (EditText) findViewById(R.id.twitter);
		instagram = (EditText) findViewById(R.id.instagram);
		email = (EditText) findViewById(R.id.email);
		phone = (EditText) findViewById(R.id.phone);
		photo = (ImageView) findViewById(R.id.photo);
		photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getSession().getMultimediaManager().selectPhoto(
						SuppliersEditActivity.this, onPhotoReadyListener);
			}
		});
		imagePlaceholder = (ImageView) findViewById(R.id.imagePlaceholder);
		if (editing) {
			((TextView) mCustomBar.findViewById(R.id.actionTitle))
					.setText(R.string.edit_supplier_title);
			name.setText(mSupplier.getFieldName());
			description.setText(mSupplier.getFieldDescription());
			facebook.setText(mSupplier.getFieldFacebook());
			twitter.setText(mSupplier.getFieldTwitter());
			instagram.setText(mSupplier.getFieldInstagram());
			email.setText(mSupplier.getFieldMail());
			phone.setText(mSupplier.getFieldPhone());
			// A remote image is loaded only when one is stored, so a supplier without a photo
			// keeps the undimmed placeholder.
			if (mSupplier.getFieldImage() != null) {
				UniversalImageLoaderManager.loadImage(mSupplier.getFieldImage().getUrl(),
						photo, (ProgressBar) null);
				imagePlaceholder.setAlpha(0.3f);
			}
		} else {
			((TextView) mCustomBar.findViewById(R.id.actionTitle))
					.setText(R.string.new_supplier_title);
		}

		save = (TextView) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The field text must be copied into the supplier before the save starts, or the
				// save would send stale values.
				setSupplierValues();
				progress.show();
				mSupplier.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						// The screen closes only once the save succeeded; a failure is shown and
						// the edits stay on screen.
						progress.dismiss();
						if (e == null) {
							finish();
						} else {
							UtilsDialogs.showOkDialog(SuppliersEditActivity.this,
									getString(R.string.error), e.getMessage());
						}
					}
				});
			}
		});

		mapTextView = (TextView) findViewById(R.id.mapTextView);
		mapTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The location screen is opened with an objectId already in place; an unsaved
				// supplier is saved first, and its new id is put in the intent under SUPPLIER_ID.
				if (mSupplier.getObjectId() != null) {
					SetLocationActivity.startActivityToEdit(
							SuppliersEditActivity.this,
							mSupplier.getFieldLocationLatLng());
				} else {
					progress.show();
					mSupplier.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							progress.dismiss();
							if (e == null) {
								setSupplierValues();
								getIntent().putExtra(SUPPLIER_ID,
										mSupplier.getObjectId());
								SetLocationActivity.startActivityToEdit(
										SuppliersEditActivity.this,
										mSupplier.getFieldLocationLatLng());
							} else {
								UtilsDialogs.showOkDialog(SuppliersEditActivity.this,
										getString(R.string.error), e.getMessage());
							}
						}
					});
				}
			}
		});

		// The map loads asynchronously; onMapReady runs later and draws any stored location.
		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
	}

	/**
	 * Name and description are always overwritten, even with empty text. The other five fields are
	 * written only when non-empty, so clearing one of them on screen leaves the stored value
	 * unchanged.
	 */
	private void setSupplierValues() {
		mSupplier.setFieldName(name.getText().toString());
		mSupplier.setFieldDescription(description.getText().toString());

		if (!facebook.getText().toString().isEmpty()) {
			mSupplier.setFieldFacebook(facebook.getText().toString());
		}
		if (!twitter.getText().toString().isEmpty()) {
			mSupplier.setFieldTwitter(twitter.getText().toString());
		}
		if (!instagram.getText().toString().isEmpty()) {
			mSupplier.setFieldInstagram(instagram.getText().toString());
		}
		if (!email.getText().toString().isEmpty()) {
			mSupplier.setFieldMail(email.getText().toString());
		}
		if (!phone.getText().toString().isEmpty()) {
			mSupplier.setFieldPhone(phone.getText().toString());
		}
	}

	private void setParsePhoto(Uri fileUri) {
		// The picked image is decoded at a 640x640 target size before it is shown and uploaded.
		ImageSize targetSize = new ImageSize(640, 640);
		ImageLoader.getInstance().loadImage(fileUri.toString(), targetSize,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							final Bitmap bitmap) {
						if (bitmap != null) {
							photo.setImageBitmap(bitmap);
							try {
								// Compressing to bytes and starting the Parse calls happen on a
								// background thread. The supplier is saved as soon as the file is
								// attached, without waiting for the Save button.
								new AsyncTask<Void, Void, Void>() {
									@Override
									protected Void doInBackground(
											Void... params) {
										try {
											byte[] bytearray = MultimediaManager
													.bitmap2bytearray(bitmap);
											ParseFile parseFile = new ParseFile(
													bytearray);
											parseFile.saveInBackground();
											mSupplier.setFieldImage(parseFile);
											mSupplier
													.saveInBackground(new SaveCallback() {
														@Override
														public void done(
																ParseException e) {
															progressBar
																	.setVisibility(View.GONE);
															// A failed supplier save shows the error message and
															// clears the preview, so the screen does not show a
															// photo that was not stored.
															if (e != null) {
																Toast.makeText(
																		SuppliersEditActivity.this,
																		e.getLocalizedMessage(),
																		Toast.LENGTH_LONG)
																		.show();
																photo.setImageResource(0);
															}
														}
													});
										} catch (Exception e) {
											e.printStackTrace();
											// The photo was not attached: the preview is cleared
											// and the user told, as for a failed save.
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(SuppliersEditActivity.this,
															R.string.error, Toast.LENGTH_LONG)
															.show();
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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MultimediaManager gets the first look at each result. Any other RESULT_OK is read as
		// coordinates from SetLocationActivity, with each coordinate defaulting to -1 if its extra
		// is absent.
		if (!getSession().getMultimediaManager().onActivityResult(requestCode,
				resultCode, data, this)) {
			if (resultCode == RESULT_OK) {
				LatLng coords = new LatLng(data.getDoubleExtra(SetLocationActivity.COORDS_LAT,
						-1d), data.getDoubleExtra(SetLocationActivity.COORDS_LONG, -1d));
				mSupplier.setFieldLocation(coords);
				setMarker(coords);
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		// Any earlier markers are removed before the stored location is drawn again.
		googleMap.clear();

		// Scrolling is turned off, so the map works as a preview; the location is changed through
		// mapTextView.
		googleMap.getUiSettings().setScrollGesturesEnabled(false);
		googleMap.getUiSettings().setZoomControlsEnabled(true);

		if (mSupplier.getFieldLocation() != null) {
			LatLng coords = new LatLng(mSupplier.getFieldLocation()
					.getLatitude(), mSupplier.getFieldLocation().getLongitude());
			// The camera is centred on the stored location at zoom 15.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coords,
					15f));
			setMarker(coords);
		}
	}

	/**
	 * Clears the map before adding, so at most one marker is shown. It relies on map having been
	 * set in onMapReady.
	 */
	public void setMarker(LatLng point) {
		map.clear();
		MarkerOptions markerOptions = new MarkerOptions().position(point)
				.title(getString(R.string.event_location_title));
		markerOptions.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.map_mark));
		marker = map.addMarker(markerOptions);
	}
}
