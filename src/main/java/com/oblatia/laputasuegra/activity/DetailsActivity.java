/*
 * Shows one wedding post (text, image or video) with its author header, likes and comments. The
 * screen is opened with either a position in the session's file list or a file id. After the base
 * class reports the wedding as loaded, the screen resolves the FileParse and its WeddingParse,
 * then initViews fills the share action, header and content. It then starts SetFileActivities,
 * which waits until the file's activities are loaded before building the like and comment rows.
 * Likes and comments made here update the lists held by fileParse and redraw their rows directly,
 * and the options dialog reports back through onDataChangedDialog and deleteFile.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.dialog.MoreOptionsDialogFragment;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.model.ActivityParse;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.oblatia.laputasuegra.view.VideoCustom;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.File;

/**
 * Acts as the options dialog's listener so that edits and deletions made there reach this screen.
 */
public class DetailsActivity extends WeddingActivity implements MoreOptionsDialogFragment.FinishOptionsListener {


    /**
     * Visible from onCreate until initViews hides it; if neither intent extra is present it stays
     * up.
     */
    private ProgressBar progressBarPrepareView;
    private FrameLayout mainFrameLayout;
    private ImageView likeImage, sendCommentIcon, privateIcon;
    private TextView likesTextView;
    private LinearLayout comments_layout, likesLayout, headerLayout, likesPhotos;
    /**
     * Set in onWeddingLoaded before initViews runs; every view-building method reads it, so none
     * of them may be called earlier.
     */
    private FileParse fileParse;
    /**
     * Taken from fileParse; the share permission and blocked-user checks read it.
     */
    private WeddingParse weddingParse;
    /**
     * Bound in initViewsComments, so saveComment can only run after the activities have loaded.
     */
    private EditText addcomment;
    private VideoCustom videoCustomlayout;



    /**
     * The position is later used as an index into getSession().getFiles(). Because -1 is read as
     * "no position", a caller passing -1 falls through to the id path, which finds no id and shows
     * nothing.
     */
    public static void startActivity(Activity activity, int cloudFilePosition) {
        Intent intent = new Intent(activity, DetailsActivity.class);
        intent.putExtra(EXTRA_CLOUD_FILE_POSITION, cloudFilePosition);
        activity.startActivity(intent);
    }



    /**
     * The id is resolved later on a background thread through the session's parse manager.
     */
    public static void startActivity(Activity activity, String fileId) {
        Intent intent = new Intent(activity, DetailsActivity.class);
        intent.putExtra(EXTRA_CLOUD_FILE_ID, fileId);
        activity.startActivity(intent);
    }



    public static final String EXTRA_CLOUD_FILE_POSITION = "EXTRA_CLOUD_FILE_POSITION";
    public static final String EXTRA_CLOUD_FILE_ID = "EXTRA_CLOUD_FILE_ID";



    /**
     * Only binds the frame and the back action; content is filled in once the wedding is loaded,
     * in onWeddingLoaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        setCustomActionBar(R.layout.activity_details_bar);

        mCustomBar.findViewById(R.id.actionBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBarPrepareView = (ProgressBar)findViewById(R.id.progressBarPrepareView);
        mainFrameLayout = (FrameLayout)findViewById(R.id.mainFrameLayout);
        headerLayout = (LinearLayout)findViewById(R.id.headerLayout);
    }

    /**
     * The position extra wins over the id extra. For example, position 3 takes getFiles().get(3)
     * and skips any id. The intent is left unchanged, so the same choice is made each time this
     * callback runs.
     */
    @Override
    protected void onWeddingLoaded() {

        if(getIntent().getIntExtra(EXTRA_CLOUD_FILE_POSITION, -1) != -1){
            // Read a second time with the same default; the check above guarantees it is not -1.
            int cloudDDBBFilePosition = getIntent().getIntExtra(EXTRA_CLOUD_FILE_POSITION, -1);
            // Any failure here (a position outside the session's file list, a failed cast, or a
            // failed fetch of the wedding) shows the read error and closes the screen instead of
            // leaving the prepare spinner with no content.
            try{
                fileParse = getSession().getFiles().get(cloudDDBBFilePosition);
                weddingParse = fileParse.getWeddingParse();
                // The wedding is fetched in the background, so the sharing and blocked-user checks
                // in initViews() can read its fields without blocking the main thread.
                weddingParse.fetchIfNeededInBackground(new GetCallback<WeddingParse>() {
                    @Override
                    public void done(WeddingParse wedding, ParseException e) {
                        if (e == null) {
                            initViews();
                        } else {
                            Toast.makeText(DetailsActivity.this, getString(R.string.file_read_error), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }catch (Exception e){
                Toast.makeText(DetailsActivity.this, getString(R.string.file_read_error), Toast.LENGTH_SHORT).show();
                finish();
            }

        }else if(getIntent().getStringExtra(EXTRA_CLOUD_FILE_ID) != null){
            // findFile runs on a pool thread because it may block on the network. onPostExecute
            // then touches views on the main thread.
            new AsyncTask<Void, Void, Void>(){

                @Override
                protected Void doInBackground(Void... params) {
                    fileParse = getSession().getParseManager().findFile(getIntent().getStringExtra(EXTRA_CLOUD_FILE_ID));
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // When no file matches the id, the screen closes without a toast, unlike the
                    // position path.
                    if(fileParse != null){
                        weddingParse = fileParse.getWeddingParse();
                        // Called before initViews so that the SetFileActivities poll started there
                        // has a download to wait for; the position path relies on activities
                        // already loading or loaded.
                        fileParse.downloadActivities();
                        initViews();
                    }else{
                        finish();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Order matters: share, then header, then content, and only then the task that fills likes and
     * comments after loading. INVISIBLE on the spinner keeps its layout space.
     */
    private void initViews(){
    	likesLayout = (LinearLayout) findViewById(R.id.likesLayout);
        progressBarPrepareView.setVisibility(View.INVISIBLE);
        mainFrameLayout.setVisibility(View.VISIBLE);

        //ACTION SHARE
        ImageView shareIcon = (ImageView)mCustomBar.findViewById(R.id.actionShare);
        // Sharing is offered when the wedding allows it or the current wedding user isNovio, and
        // never for text posts. INVISIBLE hides the icon but keeps the action bar layout stable.
        if((weddingParse.isSharingAllowed() || mWeddingUserParse.isNovio()) && !fileParse.isText()) {           
            shareIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	
                	// Non-image posts that reach here are shared as video files, since text posts
                	// never get this listener.
                	if(fileParse.isImage()){
                	
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // The image is shared as a file stream, so the receiving app reads it through
                    // the file URI rather than a link.
                    i.setType("image/jpg");
                    try {

                        Uri uri = null;
                        // A local copy takes priority over the image loader's cached download. Any
                        // exception while building or sending the share intent shows the read
                        // error.
                        if(fileParse.getLocalFile() != null){
                            uri = Uri.fromFile(fileParse.getLocalFile());
                        }else{
                            uri = Uri.fromFile(UniversalImageLoaderManager.getCachedFile(fileParse.getAWSS3file()));
                        }

                        if(uri != null){
                            i.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(i, getString(R.string.action_share)));
                        }else{
                            Toast.makeText(DetailsActivity.this, getString(R.string.file_read_error), Toast.LENGTH_SHORT).show();
                        }


                    } catch (Exception e) {
                        Toast.makeText(DetailsActivity.this, getString(R.string.file_read_error), Toast.LENGTH_SHORT).show();
                    }
                }else{
                	
             	Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("video/mp4");
                // The video path is built from the storage name alone, for example a name "abc"
                // gives abc.mp4 inside the movies folder.
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(MultimediaManager.getMoviesFolder(),fileParse.getNameForLocalStorage()+".mp4")));
                startActivity(Intent.createChooser(i, getString(R.string.action_share)));

                 }
                }
            });
        }else{
            shareIcon.setVisibility(View.INVISIBLE);
        }

        initViewsHeader();
        initViewsFile();

        new SetFileActivities().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the author row. The avatar shows the placeholder unless the uploader has a medium
     * profile picture. The time text uses R.string.now for very recent posts as passed to
     * formatDateWhen.
     */
    private void initViewsHeader(){
        //CONSTRUCT HEADER
        likeImage = (ImageView)findViewById(R.id.likeImage);

        ImageView avatar = (ImageView)findViewById(R.id.avatar);
        avatar.setImageResource(R.drawable.chat_user_placeholder);
        if(fileParse.getUserParse() != null){
            if(fileParse.getUserParse().getProfilePictureMedium() != null){
            	// The null progress bar is cast so the overload that takes a ProgressBar is
            	// chosen.
            	UniversalImageLoaderManager.loadImage(fileParse.getUserParse().getProfilePictureMedium().getUrl(), avatar, (ProgressBar) null);
            }
            ((TextView)findViewById(R.id.name)).setText(fileParse.getUserParse().getDisplayName());
        }
        ((TextView)findViewById(R.id.when)).setText(UtilsAndroid.formatDateWhen(fileParse.getCreatedAt(), getString(R.string.now)));

        // Passes true and the current file. The dialog's outcome returns through
        // onDataChangedDialog and deleteFile.
        findViewById(R.id.btn_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreOptionsDialogFragment.startMoreOptionsDialog(DetailsActivity.this, true, fileParse);
            }
        });
        
        // The relationship label appears only when a wedding user exists and the field is non-null
        // and non-empty; otherwise it is GONE so it takes no space.
        if(fileParse.getWeddingUserParse() != null){
        	if(fileParse.getWeddingUserParse().getFieldRelationship() != null 
        			&& !fileParse.getWeddingUserParse().getFieldRelationship().isEmpty()){
        		((TextView)findViewById(R.id.relationship)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.relationship)).setText(fileParse.getWeddingUserParse().getFieldRelationship());
        	}else{
        		((TextView)findViewById(R.id.relationship)).setVisibility(View.GONE);
        	}
        }else{
        	((TextView)findViewById(R.id.relationship)).setVisibility(View.GONE);
        }



        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A file without a wedding user has no profile to open, as for the relationship
                // label above.
                if(fileParse.getWeddingUserParse() != null){
                    GuestProfileActivity.startActivity(DetailsActivity.this, fileParse.getWeddingUserParse().getObjectId());
                }
            }
        });
    }

    /**
     * Picks one presentation by testing isText, isImage and isVideo in that order, hiding the
     * other views. It runs again from onDataChangedDialog, so each branch sets every visibility it
     * relies on rather than trusting the previous state.
     */
    private void initViewsFile(){

        //CONSTRUCT FILE
        ImageView content_preview = (ImageView)findViewById(R.id.content_preview);
        videoCustomlayout = (VideoCustom)findViewById(R.id.videoCustomlayout);
        final DonutProgress progressBar = (DonutProgress)findViewById(R.id.progressBar);
        TextView text = (TextView)findViewById(R.id.post_text);
        privateIcon = (ImageView)findViewById(R.id.icon_private_public);

        // The lock icon reflects isPublic at build time and is refreshed whenever this method runs
        // again.
        if(fileParse.isPublic()){
            privateIcon.setImageResource(R.drawable.icon_public);
        }else{
            privateIcon.setImageResource(R.drawable.icon_private);
        }

        if(fileParse.isText()){
            content_preview.setVisibility(View.GONE);
            videoCustomlayout.setVisibility(View.GONE);
            text.setVisibility(View.VISIBLE);
            text.setText(fileParse.getText());
        }else if(fileParse.isImage()){
            content_preview.setImageResource(R.drawable.placeholder_photo);
            content_preview.setVisibility(View.VISIBLE);
            videoCustomlayout.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
            // A tap hands the image to an external viewer, using the local copy first and
            // otherwise the loader's cached download. Any exception, such as no cached file yet,
            // shows the read error.
            content_preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Uri uri = null;
                        if(fileParse.getLocalFile() != null){
                            uri = Uri.fromFile(fileParse.getLocalFile());
                        }else{
                            uri = Uri.fromFile(UniversalImageLoaderManager.getCachedFile(fileParse.getAWSS3file()));
                        }

                        if(uri != null){
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "image/*");   
                            startActivity(intent);
                        }
                    }catch (Exception e){
                        Toast.makeText(DetailsActivity.this, getString(R.string.file_read_error), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // A local copy is shown straight from disk without the loader. Otherwise the S3 key is
            // loaded with the donut showing progress.
            if(fileParse.getLocalFile() == null){
            	UniversalImageLoaderManager.loadImage(fileParse.getAWSS3file(), content_preview, progressBar);
            }else{
                content_preview.setImageURI(Uri.fromFile(fileParse.getLocalFile()));
            }
        }else if(fileParse.isVideo()){
            content_preview.setImageResource(R.drawable.placeholder_video);
            content_preview.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
            // Clears the placeholder set two lines above before the thumbnail request starts.
            content_preview.setImageBitmap(null);
            // The thumbnail is requested with "c" appended to the S3 key, so a key k loads kc.
            UniversalImageLoaderManager.loadImage(fileParse.getAWSS3file() + "c", content_preview, progressBar);
            videoCustomlayout.setVisibility(View.VISIBLE);
            // The player receives the same donut progress bar that the thumbnail load uses.
            videoCustomlayout.setData(fileParse, getSession(),
                    DetailsActivity.this, progressBar);
        }
    }

    /**
     * Runs on the main thread once loading has finished. Both containers are emptied first, so a
     * rebuild never duplicates rows.
     */
    private void initViewsComments(){
    	
    	findViewById(R.id.likesHeart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLike();
            }

        });
    	
    	
        likesTextView = (TextView)findViewById(R.id.likesTextView);

        // The count comes from getLikesAmount, not from the size of the list drawn below.
        likesTextView.setText(String.valueOf(fileParse.getLikesAmount()));
        
        //COMMENTS
        comments_layout = (LinearLayout) findViewById(R.id.comments_layout);
        likesPhotos = (LinearLayout) findViewById(R.id.user_likes_placeholder);
        comments_layout.removeAllViews();
        likesPhotos.removeAllViews();

        for(ActivityParse like : fileParse.getLikes()){
           initViewsLike(like);
        }

        // A non-null userLikedActivity means the current user has a like here, so the filled heart
        // is shown.
        if(fileParse.userLikedActivity() != null){
            likeImage.setImageResource(R.drawable.icon_liked);
        }else{
            likeImage.setImageResource(R.drawable.icon_like);
        }
        likesLayout.setVisibility(View.VISIBLE);

        for(ActivityParse comment : fileParse.getComments()){
            initViewsComment(comment);
        }

        addcomment = (EditText)findViewById(R.id.addcomment);
        addcomment.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN of Enter saves, so one key press does not post twice on the
                // matching ACTION_UP. Returning true consumes the key. When the user is blocked,
                // isUserBlocked has already shown its toast and false lets the key through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if(!isUserBlocked()) {
                        saveComment();
                        return true;
                    }
                }
                return false;
            }
        });

        sendCommentIcon = (ImageView)findViewById(R.id.sendCommentIcon);
        sendCommentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isUserBlocked()) {
                    saveComment();
                }
            }
        });
    }


    /**
     * Like rows are appended to likesPhotos in list order, inflated without a parent because
     * addView attaches them.
     */
    private void initViewsLike(final ActivityParse like){
        View viewLike = getLayoutInflater().inflate(R.layout.row_like, null);

        ImageView avatar = (ImageView)viewLike.findViewById(R.id.avatar);
        avatar.setImageResource(R.drawable.chat_user_placeholder);
        // The like author may be null here; such an avatar opens no profile.
        if(like.getFromUser() != null && like.getFromUser().getProfilePictureSmall() != null){
            UniversalImageLoaderManager.loadImage(like.getFromUser().getProfilePictureSmall().getUrl(), avatar, (ProgressBar) null);
        }
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(like.getFromUser() != null){
                    GuestProfileActivity.startActivityNormalUser(DetailsActivity.this, like.getFromUser().getObjectId());
                }
            }

        });
        likesPhotos.addView(viewLike);
    }
    
    /**
     * Builds one comment row. The author's name appears in bold, then a non-breaking space, then
     * the content in grey, and the row is appended to comments_layout.
     */
    private void initViewsComment(final ActivityParse comment){
        View viewComment = getLayoutInflater().inflate(R.layout.row_comment, null);

        ImageView avatar = (ImageView)viewComment.findViewById(R.id.avatar);
        avatar.setImageResource(R.drawable.chat_user_placeholder);
        if(comment.getFromUser().getProfilePictureSmall() != null){
            UniversalImageLoaderManager.loadImage(comment.getFromUser().getProfilePictureSmall().getUrl(), avatar, (ProgressBar) null);
        }
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuestProfileActivity.startActivityNormalUser(DetailsActivity.this, comment.getFromUser().getObjectId());
            }

        });

        TextView postText = (TextView)viewComment.findViewById(R.id.postText);
        // user-supplied text is escaped before being embedded in the HTML markup
        postText.setText(Html.fromHtml("<b>"+TextUtils.htmlEncode(String.valueOf(comment.getFromUser().getDisplayName())) +"</b>" +" &nbsp; " + "<font color='#696969'>"+TextUtils.htmlEncode(String.valueOf(comment.getContent()))+"</font>"));
        ((TextView)viewComment.findViewById(R.id.when)).setText(UtilsAndroid.formatDateWhen(comment.getCreatedAt(), getString(R.string.now)));
        comments_layout.addView(viewComment);
    }
    
    /**
     * Empty input is ignored, though whitespace-only text is still posted. The save is fired in
     * the background and not awaited, so the row appears at once whether or not the save succeeds.
     */
    private void saveComment(){
        if(!addcomment.getText().toString().isEmpty()){
            ActivityParse comment = new ActivityParse();
            comment.setType(ActivityParse.ACTIVITY_TYPE_COMMENT);
            comment.setFromUser((UserParse)ParseUser.getCurrentUser());
            comment.setToUser(fileParse.getUserParse());
            // The content is read before the field is cleared further down; clearing first would
            // post an empty comment.
            comment.setContent(addcomment.getText().toString());
            comment.setFile(fileParse);
            comment.setDemoFalse();
            comment.saveInBackground();

            // Adding to the file's list keeps the new comment when the comment rows are rebuilt
            // later.
            fileParse.getComments().add(comment);
            addcomment.getText().clear();
            initViewsComment(comment);
           getSession().getAnalyticsManager().send("Publicar", "Commentario", fileParse.getObjectId());
        }
    }
    
    /**
     * Whatever saveLike changes, the heart, like rows and count are all rebuilt from fileParse's
     * state after the call returns.
     */
    private void saveLike(){
        ActivityParse.saveLike(fileParse);
        if(fileParse.userLikedActivity() != null){
            likeImage.setImageResource(R.drawable.icon_liked);
        }else{
            likeImage.setImageResource(R.drawable.icon_like);
        }

        // The like rows are cleared and redrawn in full, so the avatars always match the current
        // like list.
        likesPhotos.removeAllViews();
        for(ActivityParse like : fileParse.getLikes()){
            initViewsLike(like);
        }

        likesTextView.setText(String.valueOf(fileParse.getLikesAmount()));
        getSession().getAnalyticsManager().send("Publicar", "Like", fileParse.getObjectId());
    }

    /**
     * Works as a guard with a side effect: when the current user is blocked in this wedding it
     * shows a long toast and returns true, which stops the comment from being saved.
     */
    public boolean isUserBlocked() {
        if(weddingParse.isUserBlocked(ParseUser.getCurrentUser())){
            Toast.makeText(this, getString(R.string.user_blocked), Toast.LENGTH_LONG).show();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Only the content section is redrawn; the header, likes and comments keep their state.
     */
    @Override
    public void onDataChangedDialog() {
        initViewsFile();
    }

    @Override
    public void deleteFile(FileParse fileParse) {
        // Only removes the file from the session list; this screen stays open.
        getSession().getFiles().remove(fileParse);
    }

    /**
     * Waits on a pool thread until the file stops loading its activities, then builds likes and
     * comments on the main thread.
     */
    private class SetFileActivities extends AsyncTask<Void, Void, Void> {


        /**
         * Calls isLoadingActivities once on the creating thread and discards the result, ignoring
         * an IndexOutOfBoundsException.
         */
        public SetFileActivities(){
            super();

            try{
                fileParse.isLoadingActivities();
            }catch (IndexOutOfBoundsException ex){
            }
        }

        protected Void doInBackground(Void... voids) {
            try{
                // Checks every 100 ms, so about two seconds of loading takes around 20 checks. An
                // interrupt is printed and the loop keeps waiting.
                while(fileParse.isLoadingActivities()){
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }catch (IndexOutOfBoundsException ex){
                // Cancelling means AsyncTask skips onPostExecute, so no comment views are built
                // for this file.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread after the wait ends, which is the only point where
            // initViewsComments is called.
            initViewsComments();
        }
    }
}
