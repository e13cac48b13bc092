/*
 * Shows a wedding's wall as an endlessly loading list and lets the user post a camera or gallery
 * photo, a camera or gallery video, or text. Photos are loaded at a bounded size through
 * ImageLoader, written to a local file and wrapped in a FileParse; videos get an extracted cover
 * frame and a copy in the movies folder before wrapping. Either kind then opens
 * ShareDialogFragment, which sets privacy, can open the image editor, and on share saves the
 * record, puts it first in the session's file list and starts the upload. Static fields (the
 * adapter, the list view, the share dialog and the fragment's state) tie the activity and the
 * fragment together. Refreshing and posting depend on onWeddingLoaded having set up mWedding and
 * the adapter.
 */
package com.oblatia.laputasuegra.activity.wall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.creativesdk.aviary.AdobeImageIntent;
import com.adobe.creativesdk.aviary.internal.headless.utils.MegaPixels;
import com.kyleduo.switchbutton.SwitchButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.activity.PostTextActivity;
import com.oblatia.laputasuegra.activity.UserActivitiesActivity;
import com.oblatia.laputasuegra.base.Session;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.dialog.MoreOptionsDialogFragment;
import com.oblatia.laputasuegra.manager.AmazonS3Manager;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.model.Config;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.oblatia.laputasuegra.util.UtilsUriPath;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class WallActivity extends WeddingActivity implements MoreOptionsDialogFragment.FinishOptionsListener {

	/**
	 * Request code whose OK result shows the report confirmation dialog; like REQUEST_POSTTEXT, it
	 * is handled only when the multimedia manager does not claim the result.
	 */
	public static final int REQUEST_REPORT = 2;

	/**
	 * Request code for PostTextActivity; an OK result only redraws the existing rows, with no
	 * reload.
	 */
	public static final int REQUEST_POSTTEXT = 3;

	/* components */
	public static WallEndlessAdapter wallEndlessAdapter;
	/**
	 * Static so that ShareDialogFragment, a static nested class, can scroll the wall back to the
	 * top after sharing.
	 */
	private static ListView listView;
	private ProgressBar progressBar;
	/**
	 * Guard read by forceRefresh; in this class it is only ever set to false, in onCreate.
	 */
	private boolean isUpdating;

	/* dialogfragment */
	private static File photoEditedLocalFile;
	/**
	 * The share dialog last opened, if any; new media goes into it while it is visible instead of
	 * opening a second one.
	 */
	private static ShareDialogFragment shareDialog;

	/* methods */
	public static void startActivity(Activity activity) {
		Intent intent = new Intent(activity, WallActivity.class);
		activity.startActivity(intent);
	}

	/* default methods */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the views are set up here; the action bar, the adapter and the first load wait for
		// onWeddingLoaded, because they need mWedding and mWeddingUserParse.
		setContentView(R.layout.activity_wall);

		/* inic */
		isUpdating = false;

		/* init */
		initViews();

	}

	/**
	 * Builds the custom action bar; it is called from onWeddingLoaded because the title check
	 * reads mWedding. The bar's refresh button runs forceRefresh and its activity button opens
	 * UserActivitiesActivity.
	 */
	public void setActionBar() {
		// Actionbar
		initWeddingDrawer();

		actionBar = getSupportActionBar();

		// Inflated with no parent; its Toolbar parent exists only after setCustomView, which is
		// why the inset removal comes after that call.
		mCustomBar = getLayoutInflater().inflate(R.layout.activity_wall_bar, null);



		// custom title for this wedding
		if ((UtilsAndroid.checkBodaGeorgina(mWedding))) {
			// When the UtilsAndroid check on this wedding passes, the bar title is replaced with a
			// fixed text.
			final TextView actionTitle = (TextView) mCustomBar.findViewById(R.id.actionTitle);
			actionTitle.setText("Mur");

		}

		// Hides the default home icon and title so that only the custom view shows.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(mCustomBar);

		mCustomBar.findViewById(R.id.actionOptional).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forceRefresh();
			}
		});

		/* set listener */
		mCustomBar.findViewById(R.id.actionActivity).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserActivitiesActivity.startActivity(WallActivity.this);
			}
		});

		/* remove toolbar insets and padding */
		Toolbar parent = (Toolbar) mCustomBar.getParent();
		// The cast relies on setCustomView having placed mCustomBar directly inside the support
		// Toolbar; zero insets and padding let the custom bar span the full width.
		parent.setContentInsetsAbsolute(0, 0);
		parent.setPadding(0, 0, 0, 0);

		setDrawerLayout();
		setAlerts();

	}

	@Override
	protected void onWeddingLoaded() {
		// now we have the mWedding
		setActionBar();
		// The shared file list is emptied before the adapter is built; the share dialog adds to
		// this list and deleteFile removes from it.
		getSession().setFiles(new ArrayList<FileParse>());
		wallEndlessAdapter = new WallEndlessAdapter(this, wallAdapterInterface, mWeddingUserParse);
		listView.setAdapter(wallEndlessAdapter);
		// forceRefresh then replaces this adapter once more with a fresh one, unless a background
		// search is already running.
		forceRefresh();
	}

	/**
	 * Only finds the views and wires the add button; the adapter is attached later, in
	 * onWeddingLoaded.
	 */
	private void initViews() {
		listView = (ListView) findViewById(R.id.listView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		final ImageView addPostView = (ImageView) findViewById(R.id.addPostView);

		addPostView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddPhotoFromDialog();
			}
		});

	}

	/**
	 * Lists R.array.post_methods; the handler maps index 0 to a camera photo, 1 to a gallery
	 * photo, 2 to a camera video, 3 to a gallery video and 4 to a text post, so reordering the
	 * array changes which action runs.
	 */
	private void showAddPhotoFromDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setItems(R.array.post_methods, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				boolean success;
				// The 'which' argument contains the index position
				if (!isUserBlocked()) {
					if (which == 0) {
						// A false return is reported with the camera error dialog; the photo
						// itself arrives later through onPostPhotoReadyListener.
						success = getSession().getMultimediaManager().takePhoto(WallActivity.this,
								onPostPhotoReadyListener);

						if (!success) {
							UtilsDialogs.showOkDialog(WallActivity.this, R.string.error, R.string.camera_error);
						}

					} else if (which == 1) {

						getSession().getMultimediaManager().selectPhoto(WallActivity.this, onPostPhotoReadyListener);

					} else if (which == 2) {

						addVideoFromCamera();

					} else if (which == 3) {

						getSession().getMultimediaManager().selectVideo(WallActivity.this, onVideoReady);

					} else if (which == 4) {

						PostTextActivity.startActivityForResult(WallActivity.this, REQUEST_POSTTEXT);

					}

				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();

	}

	/**
	 * Camera and gallery photos both end here: success hands the Uri to resizePhoto, an error
	 * shows its message, and a cancel does nothing.
	 */
	MultimediaManager.OnPhotoReady onPostPhotoReadyListener = new MultimediaManager.OnPhotoReady() {
		@Override
		public void onSuccess(Uri fileUri) {
			resizePhoto(fileUri);
		}

		@Override
		public void onError(String message) {
			UtilsDialogs.showOkDialog(WallActivity.this, getString(R.string.error), message);
		}

		@Override
		public void onCanceled() {
			// do nothing
		}// onCancel
	};// OnPhotoReady

	/**
	 * Asks ImageLoader for the image at a 960 by 960 target size, so the posted bitmap is bounded
	 * rather than taken at full camera resolution. A null bitmap is ignored.
	 */
	private void resizePhoto(Uri fileUri) {
		int pxWall = 960;
		ImageSize targetSize = new ImageSize(pxWall, pxWall);

		ImageLoader.getInstance().loadImage(fileUri.toString(), targetSize, new SimpleImageLoadingListener() {
			  @Override
			  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				  if (loadedImage != null) {
					  try {
						  onPostPhotoEdited(loadedImage);
					  } catch (Exception e) {
						  e.printStackTrace();
					  }
				  }
			  }
		  });

	}

	/**
	 * Names the file from generateRandomFilename(20) plus _img, writes the bitmap to a local image
	 * file, asks the media scanner to index it, and wraps it in an image FileParse for the share
	 * dialog.
	 */
	protected void onPostPhotoEdited(Bitmap imgBitmap) {

		String filename = AmazonS3Manager.generateRandomFilename(20) + "_img";

		try {

			photoEditedLocalFile = MultimediaManager.getLocalImageFile(filename);
			MultimediaManager.bitmap2file(imgBitmap, photoEditedLocalFile); 
			// Scanning makes the saved photo visible to gallery apps; no callback is passed
			// because the post does not wait for it.
			MediaScannerConnection.scanFile(WallActivity.this, new String[]{photoEditedLocalFile.toString()}, null, null);

			FileParse photoFile = setParsePhotoFile(filename, photoEditedLocalFile);

			// A visible dialog takes the new file through update and keeps its privacy choice;
			// otherwise a new dialog is opened and remembered in shareDialog.
			if (shareDialog != null && shareDialog.isVisible()) {
				shareDialog.update(photoFile);

			} else {

				shareDialog = ShareDialogFragment.startShareDialog(this, getSession(), photoFile);
			}

		} catch (Exception e) {
			// Any failure while writing or wrapping shows the not-posted error, and no dialog
			// opens.
			e.printStackTrace();
			UtilsDialogs.showOkDialog(this, R.string.error, R.string.error_image_not_posted);
		}

	}

	/**
	 * Takes the common fields from setParseFile, then marks the record as an image, so the share
	 * dialog previews the local file itself.
	 */
	private FileParse setParsePhotoFile(String filename, File photoLocalFile) {

		FileParse parsePhotoFile = setParseFile(filename, photoLocalFile);
		parsePhotoFile.setType(FileParse.FILE_TYPE_IMAGE);

		return parsePhotoFile;
	}

	/**
	 * Unlike a photo, the record's local file is switched from the source video to a copy in the
	 * movies folder, named from getNameForLocalStorage plus .mp4; the cover file is what the share
	 * dialog previews. The size stays the one read from the source video.
	 */
	private FileParse setParseVideoFile(String videoFilename, File videoLocalfile, File coverLocalFile) {

		FileParse parseVideoFile = setParseFile(videoFilename, videoLocalfile);
		parseVideoFile.setType(FileParse.FILE_TYPE_VIDEO);

		/* set coverLocalFile */
		parseVideoFile.setCoverLocalFile(coverLocalFile);
		/* copy to movies folder */
		parseVideoFile.setLocalFile(new File(MultimediaManager.getMoviesFolder(),parseVideoFile.getNameForLocalStorage() + ".mp4"));
		try {
			// A failed copy is thrown on, so no FileParse points at a local file that does not
			// exist; the caller reports it.
			FileUtils.copyFile(videoLocalfile, parseVideoFile.getLocalFile());
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return parseVideoFile;
	}

	/**
	 * The S3 key is the wedding's object id, a slash and the filename, for example abc123/xyz_img
	 * for wedding abc123. The size is read from disk at this moment, so the file must already be
	 * written. Comments and likes start empty, and the record starts public, which the share
	 * dialog's switch then shows.
	 */
	private FileParse setParseFile(String filename, File mediaFile) {

		FileParse parseFile = new FileParse();

		parseFile.setAWSS3file(mWedding.getObjectId() + "/" + filename);
		parseFile.setLocalFile(mediaFile);
		parseFile.setSize(mediaFile.length());
		parseFile.setUserParse((UserParse) ParseUser.getCurrentUser());

		parseFile.setFieldWeddingUserParse(mWeddingUserParse);

		parseFile.setComments(new ArrayList<>());
		parseFile.setLikes(new ArrayList<>());
		parseFile.setWeddingParse(mWedding);
		parseFile.setDemoFalse();
		parseFile.setPublic(true);
		return parseFile;
	}

	/**
	 * Caps the recording at Config.getMaxVideoDuration(); the video then arrives through
	 * onVideoReady, the same listener gallery videos use.
	 */
	private void addVideoFromCamera() {

		int durationLimit = Config.getMaxVideoDuration();
		boolean success = getSession().getMultimediaManager().takeVideo(this, durationLimit, onVideoReady);

		if (!success) {
			UtilsDialogs.showOkDialog(this, R.string.error, R.string.camera_error);
		}
	}

	/**
	 * Shared by camera and gallery videos: success starts cover extraction and the share flow, a
	 * cover change goes to the open share dialog, and errors show their message.
	 */
	MultimediaManager.OnVideoReady onVideoReady = new MultimediaManager.OnVideoReady() {

		@Override
		public void onSuccess(Uri fileUri, boolean needCompression) {
			uploadAndPostVideo(fileUri, needCompression);
		}

		@Override
		public void onChangeCover(Uri fileUri) {
			uploadVideoCover(fileUri);
		}

		@Override
		public void onError(String message) {
			UtilsDialogs.showOkDialog(WallActivity.this, getString(R.string.error), message);
		}

		@Override
		public void onCanceled() {
			// do nothing
		}// onCancel
	};

	private void uploadAndPostVideo(Uri videoContentUri, boolean needCompression) {

		/* video from camera - make copy & save to phone, set parseFile */
		/* video from gallery */

		if (videoContentUri == null) {
            // A null Uri is reported with a fixed message that includes the app name, and nothing
            // is posted.
            String errorTitle = "Error al subir al video";
            String errorMessage = "Acualmente, " + getString(R.string.app_name)
					+ " no permite subir vídeos desde la versión de Android. " + "Estamos trabajando para solucionarlo lo antes posible. Disculpa las molestias.";
            UtilsDialogs.showOkDialog(this, errorTitle, errorMessage);
        } else {

			// The content Uri is resolved to a file path, because both the frame extraction and
			// the copy need a File.
			File videoIn = new File(UtilsUriPath.getPath(this, videoContentUri));
			String filenamePrefix = AmazonS3Manager.generateRandomFilename(20);
			String videoOutFilename = filenamePrefix + "_vid";

				try {
					/* extract cover */
                    photoEditedLocalFile = MultimediaManager.getNewTempFile();
                    MultimediaManager.extractFrameFromVideo(videoIn, photoEditedLocalFile);

					// setParseVideoFile copies the video and throws if the copy fails, which lands
					// in the catch below and shows the not-posted error.
					FileParse parseFile = setParseVideoFile(videoOutFilename, videoIn, photoEditedLocalFile);

					if (shareDialog != null && shareDialog.isVisible()) {
						shareDialog.update(parseFile);
					} else {
						shareDialog = ShareDialogFragment.startShareDialog(this, getSession(), parseFile);
					}

                } catch (Exception e) {
                    e.printStackTrace();
                    UtilsDialogs.showOkDialog(this, R.string.error, R.string.error_image_not_posted);
                }
	   }
	}

	/**
	 * If no share dialog was ever opened, the cover is dropped; otherwise updateCoverFile sets it
	 * and refreshes the preview.
	 */
	private void uploadVideoCover(Uri fileUri) {
		if(shareDialog != null){
			shareDialog.updateCoverFile(fileUri);
		}
	}

	@Override
	public void forceRefresh() {
		// Does nothing while a background search runs, so a load in progress is not thrown away.
		// Otherwise it clears the session list and detaches the old adapter before attaching a new
		// one. wallEndlessAdapter must already exist; onWeddingLoaded creates it before the first
		// call.
		if (!isUpdating && !wallEndlessAdapter.searchInBackground) {
			getSession().setFiles(new ArrayList<FileParse>());
			listView.setAdapter(null);
			wallEndlessAdapter = new WallEndlessAdapter(this, wallAdapterInterface, mWeddingUserParse);
			listView.setAdapter(wallEndlessAdapter);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);


		// The multimedia manager sees each result first and returns true for the codes it handles;
		// only the other codes reach the switch.
		if (getSession().getMultimediaManager().onActivityResult(requestCode, resultCode, intent, this)) {
			// nothing to do
		} else { // not multimanager requestCode
			switch (requestCode) {
			case REQUEST_REPORT:
				if (resultCode == RESULT_OK) {
					UtilsDialogs.showOkDialog(this, R.string.dialog_report_title, R.string.dialog_report_message);
				}
				break;

			case REQUEST_POSTTEXT:
				if (resultCode == RESULT_OK) {
					wallEndlessAdapter.notifyDataSetChanged();
				}
				break;
			}

		}
	}

	/**
	 * Returns true, after a long toast, when the wedding blocks the current Parse user; callers
	 * only need to stop on true.
	 */
	public boolean isUserBlocked() {
		boolean isBlocked = false;

		if (mWedding.isUserBlocked(ParseUser.getCurrentUser())) {
			Toast.makeText(this, getString(R.string.user_blocked), Toast.LENGTH_LONG).show();
			isBlocked = true;
		}

		return isBlocked;
	}

	@Override
	public void onDataChangedDialog() {
		// Callback from MoreOptionsDialogFragment; redraws the rows after a dialog changed a post.
		wallEndlessAdapter.notifyDataSetChanged();
	}

	@Override
	public void deleteFile(FileParse file) {
		// Removes the post from the shared list by equals and redraws; this method makes no server
		// call.
		getSession().getFiles().remove(file);
		wallEndlessAdapter.notifyDataSetChanged();

	}

	/**
	 * Launches the image editor on the given image, writing a 2 megapixel JPEG at quality 90 to a
	 * new file; the result comes back with request code REQUEST_EDIT_PHOTO.
	 */
	private static void startFeather(Uri imageUri, WallActivity context) {
		File file;

		try {
			// An IOException while creating the output file shows an alert and returns before the
			// editor starts; a null file gets the same alert below.
			file = MultimediaManager.getNextFileName();
		} catch (IOException e1) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(android.R.string.dialog_alert_title).setMessage("Failed to create a new File").show();
			return;
		}

		if (null != file) {
			String outputFilePath = file.getAbsolutePath();

			try {

				final Intent newIntent = new AdobeImageIntent.Builder(context).setData(imageUri).withOutput(Uri.parse("file://" + outputFilePath)).withOutputFormat(Bitmap.CompressFormat.JPEG).withOutputQuality(90).withOutputSize(MegaPixels.Mp2).withNoExitConfirmation(true).saveWithNoChanges(true).withPreviewSize(1024).build();

				context.startActivityForResult(newIntent, MultimediaManager.REQUEST_EDIT_PHOTO);
			} catch (NullPointerException e) {
			}
		} else {
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(android.R.string.dialog_alert_title).setMessage("Failed to create a new File").show();
		}
	}

	/**
	 * Full-screen dialog that previews one pending post and lets the user set its privacy, open
	 * the editor, share or cancel. Its state lives in static fields set by startShareDialog, so
	 * one file, session and activity are held at a time; only contentUri, the current preview Uri,
	 * belongs to the instance.
	 */
	public static class ShareDialogFragment extends AppCompatDialogFragment {
		private static FileParse parseFile;
		private static Session session;
		private static WallActivity activity;
		private static View mView;
		private static boolean doingOperation;
		private static ProgressBar progressBar;
		private static ImageView bgPhoto;
		private Uri contentUri;

		public static ShareDialogFragment startShareDialog(WallActivity activity, Session session, FileParse parseFile) {
			ShareDialogFragment dialog = new ShareDialogFragment();
			// show only commits the fragment transaction, and the view is built later, so the
			// static fields assigned next are already in place when onCreateView reads parseFile.
			dialog.show(activity.getSupportFragmentManager(), "txn_tag");
			ShareDialogFragment.parseFile = parseFile;
			ShareDialogFragment.session = session;
			ShareDialogFragment.activity = activity;

			return dialog;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
		}

		@Override
		public void onStart() {
			super.onStart();
			// Cleared on each start, because the flag is static and could still be set from an
			// earlier dialog.
			doingOperation = false;

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mView = inflater.inflate(R.layout.dialog_fragment_privacity, container, false);

			final TextView privacityTextAll = (TextView) mView.findViewById(R.id.privacityTextAll);
			final TextView privacityTextNotAll = (TextView) mView.findViewById(R.id.privacityTextNotAll);
			final SwitchButton privacySwitch = (SwitchButton) mView.findViewById(R.id.privacySwitch);
			progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
			bgPhoto = (ImageView) mView.findViewById(R.id.bgPhoto);


			// inic setup
			parseFile.setPublic(true);

			// parseFile was just forced public, so the all-users label is white and the other uses
			// the primary colour, which matches the unchecked switch set below.
			privacityTextAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
			privacityTextNotAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

			/* bg photo */
			if (parseFile.isImage()) {
				// Images preview their own file; videos preview the extracted cover.
				contentUri = Uri.fromFile(parseFile.getLocalFile());
			} else {//is video
				contentUri = Uri.fromFile(parseFile.getCoverLocalFile());
			}

			bgPhoto.setImageURI(contentUri);

			// 0:public; 1:private
			privacySwitch.setChecked(!parseFile.isPublic());

			// The switch is set before this listener is attached, so that does not trigger a save.
			// Each later flip recolours the labels and saves the new privacy at once, with checked
			// meaning private. The switch stays disabled and doingOperation set until the save
			// callback, so a second flip cannot start another save.
			privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					if (!doingOperation) {
						privacySwitch.setEnabled(false);

						if (isChecked) {
							privacityTextNotAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
							privacityTextAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
						} else {
							privacityTextAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
							privacityTextNotAll.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
						}
						parseFile.setPublic(!isChecked);

						progressBar.setVisibility(View.VISIBLE);
						doingOperation = true;
						parseFile.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException parseException) {
								// The exception is not inspected; in either case the progress bar
								// hides and the switch becomes usable again.
								progressBar.setVisibility(View.INVISIBLE);
								doingOperation = false;
								privacySwitch.setEnabled(true);
							}
						});
					}

				}
			});

			// A tap on a label flips the switch only when it is on the other side; the toggle then
			// runs the save listener above.
			privacityTextAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!parseFile.isPublic()) {
						privacySwitch.toggle();
					}

				}
			});

			privacityTextNotAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (parseFile.isPublic()) {
						privacySwitch.toggle();
					}

				}
			});

			mView.findViewById(R.id.dialogFilter).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the image editor on the current preview, which for a video is its
					// cover.
					startFeather(contentUri,activity);//launch feather

				}
			});

			mView.findViewById(R.id.dialogShare).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves the record in the background, logs a publish event by type, puts the
					// post first in the shared list so the wall shows it at once, then starts the
					// upload, scrolls the wall to the top and closes.
					parseFile.saveInBackground();

					if (parseFile.isVideo()) {
						session.getAnalyticsManager().send("Publicar", "Video", parseFile.getObjectId());
					} else {
						session.getAnalyticsManager().send("Publicar", "Imagen", parseFile.getObjectId());
					}

					/* add item to list and notify */
					session.getFiles().add(0, parseFile);

					// The adapter is the activity's static field, so it is checked before the
					// redraw.
					if (wallEndlessAdapter != null) {
						wallEndlessAdapter.notifyDataSetChanged();
					}

					/* amazon upload */
					parseFile.uploadToAmazon(session, activity, wallEndlessAdapter);

					listView.smoothScrollToPosition(0);
					getDialog().dismiss();
				}
			});

			View dialogCancel = mView.findViewById(R.id.dialogCancel);
			dialogCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getDialog().dismiss();
				}
			});

			return mView;
		}

		/**
		 * updateCoverFile also calls this with the same file; in that case the privacy copy
		 * changes nothing and only the preview is refreshed.
		 */
		public void update(FileParse photoFile) {


			// Replaces the file shown by the dialog; the new file takes the privacy the switch
			// shows.
			photoFile.setPublic(parseFile.isPublic());
			parseFile = photoFile;

			if (parseFile.isImage()) {
				contentUri = Uri.fromFile(parseFile.getLocalFile());
			} else {//is video
				contentUri = Uri.fromFile(parseFile.getCoverLocalFile());
			}

			bgPhoto.setImageURI(contentUri);
		}

		public void updateCoverFile(Uri fileUri) {

			// Treats the Uri's path as a file path, so it expects a file Uri, then reruns update
			// on the same file to redraw the cover.
			parseFile.setCoverLocalFile(new File(fileUri.getPath()));
			update(parseFile);

		}

	}

	/**
	 * Gives the adapter a way back into the activity; the adapter methods read the static field at
	 * call time, so after forceRefresh they reach the newest adapter.
	 */
	private WallAdapter.WallAdapterInterface wallAdapterInterface = new WallAdapter.WallAdapterInterface() {
		@Override
		public void notifyDataSetChanged() {
			wallEndlessAdapter.notifyDataSetChanged();
		}

		@Override
		public WallEndlessAdapter getWallEndlessAdapter() {
			return wallEndlessAdapter;
		}

		@Override
		public Session getActivitySession() {
			return getSession();
		}

		@Override
		public WeddingActivity getActivity() {
			return WallActivity.this;
		}
	};

}
