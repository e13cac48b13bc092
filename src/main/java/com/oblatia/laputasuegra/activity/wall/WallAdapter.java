/*
 * Turns wall posts (FileParse items) into list rows showing the author header, privacy icon, text,
 * image or video content, an upload control and like and comment counts. The session's own files
 * list is handed to ArrayAdapter as its storage, so WallEndlessAdapter's add calls, the position
 * lookups in SetFileActivities and the positions passed to DetailsActivity all read that same
 * list. Each bind fills the row at once, then starts a SetFileActivities task that polls until the
 * item's activities have loaded and writes counts and like state back on the UI thread.
 * Navigation, uploads, refreshes and analytics go through the WallAdapterInterface host.
 */
package com.oblatia.laputasuegra.activity.wall;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.activity.DetailsActivity;
import com.oblatia.laputasuegra.activity.GuestProfileActivity;
import com.oblatia.laputasuegra.base.Session;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.dialog.MoreOptionsDialogFragment;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.ActivityParse;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.oblatia.laputasuegra.view.VideoCustom;

public class WallAdapter extends ArrayAdapter<FileParse> {

    private LayoutInflater mLayoutInflater;
    /**
     * Host that supplies the session, activity, endless adapter and refresh; click handlers and
     * background tasks reach the data through it instead of holding their own list reference.
     */
    private WallAdapterInterface wallAdapterInterface;

    public WallAdapter(Context context, WallAdapterInterface wallAdapterInterface) {
        // ArrayAdapter keeps the list it is given, so later add() calls land in
        // getActivitySession().getFiles() and adapter positions match the indexes
        // SetFileActivities reads.
        super(context, R.layout.row_wall, wallAdapterInterface.getActivitySession().getFiles());

        this.wallAdapterInterface = wallAdapterInterface;

        mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        final FileParseViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            // The parent is given only for layout params; attachToRoot false leaves attaching the
            // row to the ListView.
            convertView = mLayoutInflater.inflate(R.layout.row_wall, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new FileParseViewHolder();
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.headerLayout);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.when = (TextView) convertView.findViewById(R.id.when);

            holder.likesLayout = (LinearLayout) convertView.findViewById(R.id.likesHeart);
            holder.likesTextView = (TextView) convertView.findViewById(R.id.likesTextView);
            holder.commentsLayout = (LinearLayout) convertView.findViewById(R.id.commentsLayout);
            holder.commentsTextView = (TextView) convertView.findViewById(R.id.commentsTextView);

            holder.btn_options = (ImageView) convertView.findViewById(R.id.btn_options);

            holder.privacity = (ImageView) convertView.findViewById(R.id.privacity);

            holder.contentFrame = (FrameLayout) convertView.findViewById(R.id.contentFrame);

            holder.videoCustomlayout = (VideoCustom) convertView.findViewById(R.id.videoCustomlayout);
            holder.contentImage = (ImageView) convertView.findViewById(R.id.contentImage);
            holder.progressBar = (DonutProgress) convertView.findViewById(R.id.progressBar);
            holder.text = (TextView) convertView.findViewById(R.id.post_text);

            holder.endPositionSpace = convertView.findViewById(R.id.endPositionSpace);

            holder.likeImage = (ImageView) convertView.findViewById(R.id.likeImage);
            holder.bottomLayout = (LinearLayout) convertView.findViewById(R.id.bottomLayout);

            holder.uploadButton = (ImageView) convertView.findViewById(R.id.uploadButton);

            holder.relationship = (TextView) convertView.findViewById(R.id.relationship);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the views.
            holder = (FileParseViewHolder) convertView.getTag();
        }

        // Set on every bind, so a recycled row's earlier SetFileActivities can tell that the row
        // now shows another position.
        holder.position = position;

        // Get the current file object
        final FileParse item = getItem(position);

        // The listener captures the item bound now, and it is replaced on every bind, so a
        // recycled row never opens the previous author's profile.
        holder.headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go profile
                if (item.getWeddingUserParse() != null) {
                    GuestProfileActivity.startActivity(wallAdapterInterface.getActivity(), item.getWeddingUserParse().getObjectId());
                }
            }
        });

        // Reset to the placeholder first so a recycled row does not keep the previous author's
        // picture when this author has no small picture or while it loads.
        holder.avatar.setImageResource(R.drawable.chat_user_placeholder);
        if (item.getUserParse() != null) {
            if (item.getUserParse().getProfilePictureSmall() != null) {
                UniversalImageLoaderManager.loadImage(item.getUserParse().getProfilePictureSmall().getUrl(), holder.avatar, (ProgressBar) null);
            }
            holder.name.setText(item.getUserParse().getDisplayName());
        } else {
            // Cleared so a recycled row shows no stale name for an item without a user.
            holder.name.setText("");
        }
        holder.when.setText(UtilsAndroid.formatDateWhen(item.getCreatedAt(), getContext().getString(R.string.now)));
        // The position is read back from the tag at click time; saveLike then refreshes the host
        // so the row rebinds with new counts.
        holder.likesLayout.setTag(position);
        holder.likesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileParse fileParse = getItem((Integer) v.getTag());
                saveLike(fileParse);
            }
        });

        holder.commentsLayout.setTag(position);
        holder.commentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DetailsActivity gets a list position, not an object id, so it depends on the
                // session list keeping the same order.
                DetailsActivity.startActivity(wallAdapterInterface.getActivity(), (int) v.getTag());
            }
        });

        holder.btn_options.setTag(position);
        holder.btn_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FileParse fileParse = getItem((Integer) v.getTag());
                MoreOptionsDialogFragment.startMoreOptionsDialog(wallAdapterInterface.getActivity(), false, fileParse);
            }
        });

        holder.contentFrame.setTag(position);
        holder.contentFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetailsActivity.startActivity(wallAdapterInterface.getActivity(), (int) v.getTag());
            }
        });

        if (item.isPublic()) {
            holder.privacity.setImageResource(R.drawable.icon_public);
        } else {
            holder.privacity.setImageResource(R.drawable.icon_private);
        }

        // Hidden by default; the image loader or an upload click shows it again for this bind.
        holder.progressBar.setVisibility(View.GONE);

        if (!item.isText()) {

            // Only UPLOAD_PENDING offers the button. The click hides it, shows the progress ring
            // at 0 and hands the ring to the item before uploadToAmazon, so upload progress is
            // drawn into this row.
            if (item.getDownloadState() == FileParse.DownloadState.UPLOAD_PENDING) {
                holder.uploadButton.setVisibility(View.VISIBLE);
                holder.uploadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.uploadButton.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.progressBar.setProgress(0);
                        item.setProgressBar(holder.progressBar);
                        item.uploadToAmazon(wallAdapterInterface.getActivitySession(),
                                wallAdapterInterface.getActivity(),
                                wallAdapterInterface.getWallEndlessAdapter());
                    }
                });
            } else {
                holder.uploadButton.setVisibility(View.GONE);
            }

            if (item.isImage()) {
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.videoCustomlayout.setVisibility(View.GONE);
                holder.text.setVisibility(View.GONE);
                // Placeholder first so a recycled row does not flash another post's image; a local
                // copy of the file is loaded in preference to the remote one.
                holder.contentImage.setImageResource(R.drawable.placeholder_photo);
                if (item.getLocalFile() == null) {
                    UniversalImageLoaderManager.loadImage(item.getAWSS3file(), holder.contentImage,
                            holder.progressBar);
                } else {
                    UniversalImageLoaderManager.loadImage(Uri.fromFile(item.getLocalFile()).toString(), holder.contentImage,
                            holder.progressBar);
                }

                // While an upload is running, each bind reattaches the item to this row's ring and
                // pushes the current value, so progress stays visible after the row is rebound or
                // recycled.
                if (item.getDownloadState() == FileParse.DownloadState.UPLOADING) {
                    item.setProgressBar(holder.progressBar);
                    item.updateProgressBar();
                }
            } else if (item.isVideo()) {
                holder.text.setVisibility(View.GONE);
                holder.contentImage.setVisibility(View.VISIBLE);
                holder.contentImage.setImageResource(R.drawable.placeholder_video);
                if (item.getCoverLocalFile() == null) {
                    // The cover is loaded from the item's S3 value with "c" appended; a local
                    // cover file, when present, is used directly instead.
                    UniversalImageLoaderManager.loadImage(item.getAWSS3file() + "c", holder.contentImage,
                            holder.progressBar);
                } else {
                    holder.contentImage.setImageURI(Uri.fromFile(item.getCoverLocalFile()));
                }
                holder.videoCustomlayout.setVisibility(View.VISIBLE);
                holder.videoCustomlayout.setData(item, wallAdapterInterface.getActivitySession(),
                        wallAdapterInterface.getActivity(), holder.progressBar);
            }

        } else {
            holder.contentImage.setVisibility(View.GONE);
            holder.videoCustomlayout.setVisibility(View.GONE);
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(item.getText());

            holder.uploadButton.setVisibility(View.GONE);
        }

        // Reset to the unliked icon so a recycled row does not show the previous item's liked
        // state until the task replaces it. The thread pool executor lets many rows poll at the
        // same time; on AsyncTask's default serial executor one waiting row would hold up every
        // later row.
        holder.likeImage.setImageResource(R.drawable.icon_like);
        (new SetFileActivities(position, holder)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The spacer appears only on the last row: with 5 items, only position 4 shows it.
        if (position == getCount() - 1) {
            holder.endPositionSpace.setVisibility(View.VISIBLE);
        } else {
            holder.endPositionSpace.setVisibility(View.GONE);
        }

        // The label shows only when there is a wedding user whose relationship text is non-null
        // and non-empty; every other case hides it.
        if (item.getWeddingUserParse() != null) {
            if (item.getWeddingUserParse().getFieldRelationship()
                    != null && !item.getWeddingUserParse().getFieldRelationship().isEmpty()) {
                holder.relationship.setVisibility(View.VISIBLE);
                holder.relationship.setText(item.getWeddingUserParse().getFieldRelationship());
            } else {
                holder.relationship.setVisibility(View.GONE);
            }
        } else {
            holder.relationship.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * The constructor runs on the UI thread inside getView and hides the bottom bar while
     * activities load. doInBackground polls every 500 ms until loading ends, and onPostExecute
     * writes the comment and like counts into the row.
     */
    private class SetFileActivities extends AsyncTask<Void, Void, Void> {

        private WallAdapter.FileParseViewHolder mHolder;
        private int mPosition;

        public SetFileActivities(int position, WallAdapter.FileParseViewHolder holder) {
            mPosition = position;
            mHolder = holder;

            // If mPosition is already outside the session list, the bar's visibility is left as
            // getView set it.
            try {
                if (wallAdapterInterface.getActivitySession().getFiles()
                        .get(mPosition).isLoadingActivities()) {
                    mHolder.bottomLayout.setVisibility(View.INVISIBLE);
                }
            } catch (IndexOutOfBoundsException e) {

            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no counts
            // are written for an empty list.
            if (wallAdapterInterface.getActivitySession().getFiles().size() == 0) {
                cancel(true);
            } else {
                // The item is fetched by position on every pass, so if the list shrinks below
                // mPosition, get throws and the task cancels instead of polling an index that no
                // longer exists. An interrupt is only logged, and the loop keeps waiting.
                try {
                    // Wait until the file's activities have finished loading.
                    while (wallAdapterInterface.getActivitySession().getFiles()
                            .get(mPosition).isLoadingActivities()) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (IndexOutOfBoundsException e) {
                    cancel(true);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            // Cancelled tasks skip the update so counts are not written for a file that no longer
            // exists, and so does a task whose row was recycled for another position meanwhile.
            boolean cancelled = isCancelled();

            try {

                // For example, a task started for position 3 whose row has been rebound to
                // position 12 finds holder.position 12, not 3, and writes nothing.
                if (!cancelled && mHolder.position == mPosition) {

                    // The item is looked up again by position, so the counts reflect the list as
                    // it is when the task finishes.
                    FileParse fileParse = wallAdapterInterface.getActivitySession().getFiles().get(mPosition);

                    mHolder.commentsTextView.setText(String.valueOf(fileParse.getComments().size()));
                    mHolder.likesTextView.setText(String.valueOf(fileParse.getLikes().size()));
                    if (fileParse.userLikedActivity() != null) {
                        mHolder.likeImage.setImageResource(R.drawable.icon_liked);
                    } else {
                        mHolder.likeImage.setImageResource(R.drawable.icon_like);
                    }

                    // This is the only place the bar is made visible again, so a row hidden in the
                    // constructor stays hidden until a task for its current position completes.
                    mHolder.bottomLayout.setVisibility(View.VISIBLE);

                }
            } catch (Exception e) {

            }

        }

    }

    /**
     * Saves the like through ActivityParse, asks the host to refresh so rows rebind and re-read
     * counts, then sends an analytics event carrying the file's object id.
     */
    public void saveLike(FileParse fileParse) {
        ActivityParse.saveLike(fileParse);
        wallAdapterInterface.notifyDataSetChanged();

        wallAdapterInterface.getActivitySession().getAnalyticsManager().send("Publicar", "Like", fileParse.getObjectId());
    }

    // ViewHolder pattern. These ViewHolder allows you to avoid re-looking up the
    // view every time bind data to a row. The ViewHolder stores the result of
    // findViewById() in instance fields.
    private static class FileParseViewHolder {
        public ImageView avatar;
        public TextView name;
        public TextView when;

        public LinearLayout likesLayout;
        public TextView likesTextView;
        public LinearLayout commentsLayout;
        public TextView commentsTextView;

        public ImageView btn_options;

        public ImageView privacity;

        public LinearLayout headerLayout;

        public FrameLayout contentFrame;

        public VideoCustom videoCustomlayout;
        public ImageView contentImage;
        public DonutProgress progressBar;

        public TextView text;

        /**
         * Last position bound into this row, written by getView and compared by SetFileActivities
         * to drop results meant for an earlier bind.
         */
        public int position;

        public View endPositionSpace;

        public ImageView likeImage;

        public LinearLayout bottomLayout;

        public ImageView uploadButton;

        public TextView relationship;
    }

    /**
     * Contract the hosting screen implements so the adapter, its tasks and uploads share one
     * session, activity and endless adapter.
     */
    public interface WallAdapterInterface {
        Session getActivitySession();

        /**
         * Passed on to uploadToAmazon with the session and activity.
         */
        WallEndlessAdapter getWallEndlessAdapter();

        WeddingActivity getActivity();

        void notifyDataSetChanged();
    }
}
