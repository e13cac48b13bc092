/*
 * Lists the like and comment activities for the current wedding user, loaded from Parse. Loading
 * happens in forceRefresh, which runs when the wedding loads and when the bar's optional button is
 * tapped. A background task fills mList, and onPostExecute builds a fresh Adapter over it.
 * isUpdating blocks a second load while one is running, and onDestroy cancels an outstanding task.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.ActivityParse;
import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class UserActivitiesActivity extends WeddingActivity {

	private Adapter adapter;
	private ListView listView;
	private ProgressBar progressBar;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the main thread, so refreshes
	 * never overlap.
	 */
	private boolean isUpdating;
	/**
	 * Written by the background task and read in onPostExecute once that task finishes.
	 */
	private List<ActivityParse> mList;
	private AsyncTask<Void, Void, Boolean> forceRefreshTask;

	public static void startActivity(Activity activity) {
		Intent intent = new Intent(activity, UserActivitiesActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_standard);

		setCustomActionBar(R.layout.activity_user_activities_bar);
		mCustomBar.findViewById(R.id.actionBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
		mCustomBar.findViewById(R.id.actionOptional).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						forceRefresh();
					}
				});

		// Views are found here so that progressBar and listView exist before onWeddingLoaded
		// triggers forceRefresh.
		initViews();
	}

	@Override
	protected void onWeddingLoaded() {
		forceRefresh();
	}

	private void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Opens DetailsActivity with the objectId of the file that the tapped activity
				// refers to.
				DetailsActivity.startActivity(
						UserActivitiesActivity.this,
						((ActivityParse) listView.getAdapter().getItem(position))
								.getFile().getObjectId());
			}
		});
	}

	/**
	 * Renders each activity row and reuses recycled views through a holder kept in the view's tag.
	 */
	private class Adapter extends ArrayAdapter<ActivityParse> {

		private LayoutInflater mLayoutInflater;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			UserActivitiesViewHolder holder;
			// A row is inflated only when there is no recycled view to reuse; the holder saves
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.row_comment,
						parent, false);
				holder = new UserActivitiesViewHolder();
				holder.postText = (TextView) convertView
						.findViewById(R.id.postText);
				holder.when = (TextView) convertView.findViewById(R.id.when);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.avatar);
				convertView.setTag(holder);
			} else {
				holder = (UserActivitiesViewHolder) convertView.getTag();
			}

			final ActivityParse item = getItem(position);

			// The avatar gets a fresh listener on every bind, and that listener does nothing.
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			if (item.getFromUser().getProfilePictureSmall() != null) {
				UniversalImageLoaderManager.loadImage(item.getFromUser().getProfilePictureSmall()
						.getUrl(), holder.avatar, (ProgressBar) null);
			}

			// The display name is user-supplied, so escape it before building HTML
			String displayName = TextUtils.htmlEncode(String.valueOf(item
					.getFromUser().getDisplayName()));
			String postTextHtml;
			// A type equal to ACTIVITY_TYPE_LIKE reads "A <name> liked your post"; any other type
			// is shown as a comment, "<name>" followed by the comment text. In both, the name is
			// bold and the rest is grey.
			if (item.getType().compareTo(ActivityParse.ACTIVITY_TYPE_LIKE) == 0) {
				postTextHtml = "<font color='#696969'>A</font> <b>"
						+ displayName
						+ "</b> <font color='#696969'>"
						+ getString(R.string.liked_your_post) + "</font>";
			} else {
				postTextHtml = "<b>" + displayName
						+ "</b> <font color='#696969'>"
						+ getString(R.string.comment_your_post) + "</font>";
			}

			holder.postText.setText(Html.fromHtml(postTextHtml));
			// Relative time of creation, with the "now" string passed in for the most recent
			// entries.
			holder.when
					.setText(UtilsAndroid.formatDateWhen(item.getCreatedAt(),
							getString(R.string.now)));

			return convertView;

		}

		public Adapter(List<ActivityParse> list) {
			super(UserActivitiesActivity.this, R.layout.row_comment, list);
			mLayoutInflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

	}

	private static class UserActivitiesViewHolder {
		public TextView postText;
		public TextView when;
		public ImageView avatar;
	}

	@Override
	public void forceRefresh() {
		if (!isUpdating) {
			forceRefreshTask = new AsyncTask<Void, Void, Boolean>() {

				private ParseException e;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					isUpdating = true;
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					progressBar.setVisibility(View.GONE);
					isUpdating = false;
					// A cancelled task still hides the progress bar and resets isUpdating, but it
					// leaves the list unchanged.
					if (!isCancelled()) {
						if (result) {
							adapter = new Adapter(mList);
							listView.setAdapter(adapter);
						} else {
							// e is set only in the catch path, so it is non-null whenever result
							// is false.
							UtilsDialogs.showOkDialog(
									UserActivitiesActivity.this,
									getString(R.string.error),
									e.getMessage());
						}
					}
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					try {
						mList = getSession().getParseManager().findUserActivities(
								mWeddingUserParse);
						return true;
					} catch (ParseException e) {
						// A failed load leaves mList as an empty list rather than the previous
						// result.
						mList = new ArrayList<ActivityParse>();
						e.printStackTrace();
						this.e = e;
						return false;
					}
				}
			};
			forceRefreshTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) also interrupts the background thread if it is still loading.
		if (forceRefreshTask != null && !forceRefreshTask.isCancelled()) {
			forceRefreshTask.cancel(true);
		}
	}

}
