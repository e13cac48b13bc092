/*
 * Shows the wedding's guest list, with the number of guests and the name of the guest who joined
 * last. Once the wedding is loaded, forceRefresh starts an AsyncTask that fetches the guests
 * through the session's Parse manager on a pool thread. The task also picks the newest guest by
 * creation date and sorts the list by display name; setScreen then binds the result on the UI
 * thread. The isUpdating flag, set in onPreExecute and cleared in onPostExecute, stops a second
 * load from starting while one is running. Tapping a row opens that guest's profile.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.fragment.WeddingDrawerFragment;
import com.oblatia.laputasuegra.manager.TypefacesManager;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GuestsActivity extends WeddingActivity {
	
	private ListView listView;	
	private TextView totalGuests;
	private TextView lastGuest;
	private ProgressBar progressBar;
	/**
	 * Newest guest seen so far, by creation date; it is only replaced by a later one and is not
	 * reset between refreshes.
	 */
	private WeddingUserParse lastUser;
	
	private AsyncTask<Void, Void, Boolean> loadGuestsTask;
	private Adapter adapter;
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in setScreen,
	 * which runs only after the task posts its result.
	 */
	private List<WeddingUserParse> mList;
	/**
	 * Read and written only on the UI thread, in forceRefresh, onPreExecute and onPostExecute.
	 */
	private boolean isUpdating;

	public static void startActivity(Activity activity) {
		Intent intent = new Intent(activity, GuestsActivity.class);
		activity.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guests);
		
		initViews();
	}
	
    private void initViews() {
		totalGuests = (TextView) findViewById(R.id.totalGuests);
		lastGuest = (TextView) findViewById(R.id.lastGuest);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView = (ListView) findViewById(R.id.listView);
		WeddingDrawerFragment.resetActualMenu();
	}
	
	@Override
	protected void onWeddingLoaded() {
		setStandardActionBar(R.string.guests);
		ImageView actionOptional = (ImageView) mCustomBar.findViewById(R.id.actionOptional);
		// Resource 0 clears the action bar's optional icon, so this screen shows no extra action.
		actionOptional.setImageResource(0);
		// The load waits for this callback because findGuests needs mWedding.
		forceRefresh();
	}
	
	@Override
	public void forceRefresh() {
		if (!isUpdating) {
			loadGuestsTask = new AsyncTask<Void, Void, Boolean>() {
				
				// Holds the caught exception so that onPostExecute, on the UI thread, can show its
				// message.
				private ParseException e;
	
				@Override
				protected Boolean doInBackground(Void... params) {

					try {
						mList = getSession().getParseManager().findGuests(mWedding);
						// Remember the most recently created guest
						for (WeddingUserParse weddingUserParse : mList) {
							// Example: guests created at times 1, 3 and 2 leave lastUser on the
							// one created at 3, because the one at 2 is not later than it.
							if (lastUser == null || lastUser.getCreatedAt().before(weddingUserParse.getCreatedAt())) {
								lastUser = weddingUserParse;
							}
						}

						// Sorting comes after the newest guest is chosen, so the sort order has no
						// effect on that choice.
						sortListDown();
						
						return true;
					} catch (ParseException e) {
						// On failure the list is empty rather than null.
						mList = new ArrayList<>();
						e.printStackTrace();
						this.e = e;
						return false;
					}
				}
	
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Runs on the UI thread before doInBackground, so the flag is already set when
					// forceRefresh returns.
					isUpdating = true;
					progressBar.setVisibility(View.VISIBLE);
				}
	
				@Override
				protected void onPostExecute(Boolean result) {
					progressBar.setVisibility(View.GONE);
					isUpdating = false;
					// A cancelled task leaves the screen as it is, but the progress bar and the
					// flag are reset either way.
					if (!isCancelled()) {
						if (result) {
							setScreen();
						} else {
							UtilsDialogs.showOkDialog(GuestsActivity.this, getString(R.string.error), e.getMessage());
						}
					}
				}
			};
			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// waiting in the default serial queue.
			loadGuestsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
    
    private void setScreen() {
    	// Each successful load builds a new adapter over the freshly sorted list.
    	adapter = new Adapter(mList);
		listView.setAdapter(adapter);
		totalGuests.setText(String.valueOf(mList.size()));
		// A newest guest without a linked user has no name to show.
		if (lastUser != null && lastUser.getFieldUser() != null) {
			lastGuest.setText(lastUser.getFieldUser().getDisplayName());
		}
    }
    
    private void sortListUp() {
		if (mList != null && !mList.isEmpty()) {
			Collections.sort(mList, new Comparator<WeddingUserParse>() {
	
				@Override
				public int compare(WeddingUserParse lhs, WeddingUserParse rhs) {
					return rhs.getFieldUser().getDisplayName().compareTo(lhs.getFieldUser().getDisplayName());
				}
	
			});
		}
	}
	
	/**
	 * Sorts ascending by display name, and guests without a user or a name go last. Example:
	 * "Bea", a guest with no user, "Ana" becomes "Ana", "Bea", then the guest with no user,
	 * because compare returns 1 whenever the left side lacks a name.
	 */
	private void sortListDown() {
		if (mList != null && !mList.isEmpty()) {
			Collections.sort(mList, new Comparator<WeddingUserParse>() {
	
				@Override
				public int compare(WeddingUserParse lhs, WeddingUserParse rhs) {
					if (lhs == null && rhs == null) {
						return 0;
					} else if (lhs == null || lhs.getFieldUser() == null || lhs.getFieldUser().getDisplayName() == null) {
						return 1;
					} else if (rhs == null || rhs.getFieldUser() == null || rhs.getFieldUser().getDisplayName() == null) {
						return -1;
					}
	
					return lhs.getFieldUser().getDisplayName().compareTo(rhs.getFieldUser().getDisplayName());
				}
	
			});
		}
	}
    
	/**
	 * Wraps the same list instance it was given and reuses rows through a view holder stored in
	 * each row's tag.
	 */
	private class Adapter extends ArrayAdapter<WeddingUserParse> {

		private LayoutInflater mLayoutInflater;
		private List<WeddingUserParse> mList;
		
		public Adapter(List<WeddingUserParse> list) {
			super(GuestsActivity.this, R.layout.row_guests, list);
			mList = list;
			mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View viewRow, ViewGroup parent) {
			GuestsViewHolder viewHolder = null;
			// Inflating, view lookups and typeface setup happen only for a new row; a recycled row
			// takes its views back from the tag.
			if (viewRow == null) {
				viewRow = mLayoutInflater.inflate(R.layout.row_guests, parent, false);

				viewHolder = new GuestsViewHolder();
				viewHolder.name = (TextView) viewRow.findViewById(R.id.name);	
				viewHolder.name.setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_PIER_BOLD));
				viewHolder.relation = (TextView) viewRow.findViewById(R.id.relation);	
				viewHolder.relation.setTypeface(TypefacesManager.getTypefaces().get(TypefacesManager.TYPEFACE_PIER_REGULAR));
				viewHolder.photo = (ImageView) viewRow.findViewById(R.id.photo);
				viewHolder.iconChat = (ImageView) viewRow.findViewById(R.id.iconChat);
				viewHolder.parentLayout = (RelativeLayout) viewRow.findViewById(R.id.parentLayout);
				viewHolder.position = position;
				
				viewRow.setTag(viewHolder);
			} else {
				viewHolder = (GuestsViewHolder) viewRow.getTag();
			}
			
			// The click listener is set again on every bind because a recycled row may now show a
			// different guest; item is captured as final for it.
			final WeddingUserParse item = getItem(position);
			viewHolder.position = position;
			viewHolder.parentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A guest without a linked user has no profile to open.
					if (item.getFieldUser() != null) {
						GuestProfileActivity.startActivityNormalUser(GuestsActivity.this, item.getFieldUser().getObjectId());
					}
				}

				
			});
			
			
			
			// Without a user the name is cleared, the relation is the guest's own and the photo is
			// reset, so a recycled row shows nothing of the guest it showed before.
			if (item.getFieldUser() != null) {
				viewHolder.name.setText(item.getFieldUser().getDisplayName());
				viewHolder.relation.setText(item.getFieldRelationship());
				if (item.getFieldUser().getProfilePictureMedium() != null) {
					UniversalImageLoaderManager.loadImage(item.getFieldUser().getProfilePictureMedium().getUrl(), viewHolder.photo, (ProgressBar) null);
				} else {
					viewHolder.photo.setImageResource(R.drawable.chat_user_placeholder);
				}
			} else {
				viewHolder.name.setText(null);
				viewHolder.relation.setText(item.getFieldRelationship());
				viewHolder.photo.setImageResource(R.drawable.chat_user_placeholder);
			}			
			return viewRow;
		}
	}
	
	/**
	 * Caches one row's child views so that getView avoids repeated findViewById calls.
	 */
	private static class GuestsViewHolder {
		public TextView name;
		public TextView relation;
		public ImageView photo;
		public ImageView iconChat;
		public RelativeLayout parentLayout;
		public int position;
	}
	

}
