/*
 * Lets the user write a text post for the current wedding and choose whether everyone can see it.
 * onCreate reads the length limits from Config, builds the form and then the custom action bar,
 * whose title shows how many characters remain. The post button checks the trimmed length against
 * both limits and then either saves a new text file object or shows the length dialog. A
 * successful save adds the post to the front of the session's file list and returns RESULT_OK to
 * the screen that started this one.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.model.Config;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.util.UtilsDialogs;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

public class PostTextActivity extends WeddingActivity {

    private EditText message;
    private TextView mTitleTextView;
    private TextView privacityTextAll;
    private TextView privacityTextNotAll;

    private int minLength;
    private int maxLength;

    /**
     * True when the post should not be visible to everyone; the saved post's public flag is its
     * negation.
     */
    private boolean privateState;
    private SwitchButton privacySwitch;

    /**
     * Started for a result, so the caller learns in onActivityResult whether a post was saved.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, PostTextActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posttext);
        minLength = Config.getMinTextNumCharacters();
        maxLength = Config.getMaxTextNumCharacters();
        // The form is built before the action bar; the text watcher only touches mTitleTextView
        // when the text changes, and by then initActionBar has set it.
        initViews();
        initActionBar();
    }

    /**
     * Nothing happens when the wedding loads; postText reads mWedding and mWeddingUserParse only
     * at the moment of posting.
     */
    @Override
    protected void onWeddingLoaded() {

    }

    private void initActionBar() {
        setCustomActionBar(R.layout.activity_posttext_bar);

        mTitleTextView = (TextView) mCustomBar.findViewById(R.id.tittle);
        // Starts at maxLength, the remaining count for an empty message.
        mTitleTextView.setText(String.valueOf(maxLength));

        mCustomBar.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the text and closes without setting a result, so the caller gets
                // RESULT_CANCELED.
                message.setText("");
                finish();
            }
        });
        mCustomBar.findViewById(R.id.post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both limits are inclusive and apply to the trimmed text that is saved; for
                // example, with a minimum of 1 and a maximum of 140, lengths 1 to 140 are posted.
                int length = message.getText().toString().trim().length();
                if (length >= minLength && length <= maxLength) {
                    postText();
                } else {
                    showTextLengthDialog();
                }
            }
        });
    }

    private void initViews() {

        privacySwitch = (SwitchButton) findViewById(R.id.privacySwitch);

        privateState = false;

        // When private, the "not all" label turns white and the "all" label takes the primary
        // colour; when public, the colours swap.
        privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                privateState=isChecked;
                if (privateState) {
                    privacityTextNotAll.setTextColor(ContextCompat.getColor(PostTextActivity.this, R.color.white));
                    privacityTextAll.setTextColor(ContextCompat.getColor(PostTextActivity.this, R.color.colorPrimary));
                }else{
                    privacityTextAll.setTextColor(ContextCompat.getColor(PostTextActivity.this, R.color.white));
                    privacityTextNotAll.setTextColor(ContextCompat.getColor(PostTextActivity.this, R.color.colorPrimary));
                }
            }
        });

        privacityTextAll=(TextView) findViewById(R.id.privacityTextAll);
        // A label toggles the switch only when the switch is on the other side, so the switch
        // listener keeps privateState and the label colours in step.
        privacityTextAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(privateState){
                    privacySwitch.toggle();
                }
            }});

        privacityTextNotAll=(TextView) findViewById(R.id.privacityTextNotAll);
        privacityTextNotAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!privateState){
                    privacySwitch.toggle();
                }
            }});

        // Starting colours match the public default of privateState.
        privacityTextAll.setTextColor(ContextCompat.getColor(PostTextActivity.this, R.color.white));
        privacityTextNotAll.setTextColor(ContextCompat.getColor(PostTextActivity.this, R.color.colorPrimary));

        message = (EditText) findViewById(R.id.message);
        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the untrimmed text, so spaces lower the shown count even though the post
                // check trims them. The count goes negative past the limit: with a maximum of 140,
                // 150 characters show -10.
                mTitleTextView.setText(String.valueOf(maxLength - s.length()));
            }
        });
    }

    /**
     * Builds a text file object linked to the current user, the wedding user and the wedding, with
     * empty comment and like lists and a public flag from the switch, then saves it in the
     * background.
     */
    private void postText() {
        final FileParse cloudFile = new FileParse();
        cloudFile.setType(FileParse.FILE_TYPE_TEXT);
        cloudFile.setText(message.getText().toString().trim());
        cloudFile.setUserParse((UserParse) ParseUser.getCurrentUser());
        cloudFile.setFieldWeddingUserParse(mWeddingUserParse);
        cloudFile.setComments(new ArrayList<>());
        cloudFile.setLikes(new ArrayList<>());
        cloudFile.setWeddingParse(mWedding);
        cloudFile.setDemoFalse();
        cloudFile.setPublic(!privateState);

        // A new dialog is assigned to the inherited progress field before the save starts.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.wait_a_moment));
        progress.show();

        // Once the save succeeded, the post goes to the top of the session list and the screen
        // closes; a failed save shows the error and keeps the text on screen.
        cloudFile.saveInBackground(new SaveCallback() {
            public void done(ParseException exception) {
                progress.dismiss();
                if (exception == null) {
                    getSession().getAnalyticsManager().send("Publicar", "Texto", cloudFile.getObjectId());
                    getSession().getFiles().add(0,cloudFile);

                    setResult(RESULT_OK);
                    finish();
                } else {
                    UtilsDialogs.showOkDialog(PostTextActivity.this, getString(R.string.error), exception.getMessage());
                }
            }
        });
    }

    private void showTextLengthDialog() {
        // The dialog gives both limits, as the text is rejected when too short or too long.
        UtilsDialogs.showOkDialog(this, getString(R.string.error), getString(R.string.error_short_post_text, minLength, maxLength));
    }

}
