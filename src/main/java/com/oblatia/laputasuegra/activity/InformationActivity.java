/*
 * Shows the wedding's information page: its name, title and description, a header that is either
 * the default one or an image, and either a live countdown to the wedding date or the date itself.
 * All setup happens in onWeddingLoaded. It builds the period formatter first, because the
 * countdown ticks started from initViews use it. The CountDownTimer updates the text every second
 * until the wedding date and is cancelled in onPause. If the user's display name is empty, the
 * profile editing screen is opened.
 */
package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.WeddingActivity;
import com.oblatia.laputasuegra.fragment.WeddingDrawerFragment;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.oblatia.laputasuegra.util.UtilsAndroid;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class InformationActivity extends WeddingActivity {
    
	/**
	 * Countdown tick interval in milliseconds.
	 */
	private static final int EVERY_SECOND = 1000;
    
	private TextView name;	
	private TextView faltan;

	
    private TextView title;
    private CountDownTimer countDownTimer;
    /**
     * Built in onWeddingLoaded before initViews; every countdown tick prints with it.
     */
    private PeriodFormatter jodaTimeFormat;
    private ImageView photo;
    private TextView toGo;
    private ProgressBar progressBar;

	
	public static void startActivity(Activity activity) {
		Intent intent = new Intent(activity, InformationActivity.class);
		activity.startActivity(intent);
	}

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer exists only if a countdown was started; cancelling it stops ticks from
        // updating the view while the screen is paused.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onWeddingLoaded() {
    	// The formatter omits zero fields, so 0 years and 2 days print without a years part; each
    	// unit is a suffix of its number, so the last number shown keeps its unit.
    	jodaTimeFormat = new PeriodFormatterBuilder()
                .printZeroNever()
                .appendYears()
                .appendSuffix("A")
                .appendSeparator(" . ")
                .appendMonths()
                .appendSuffix("M")
                .appendSeparator(" . ")
                .appendDays()
                .appendSuffix("d")
                .appendSeparator(" . ")
                .appendHours()
                .appendSuffix("h")
                .appendSeparator(" . ")
                .appendMinutes()
                .appendSuffix("'")
                .appendSeparator(" . ")
                .appendSeconds()
                .appendSuffix("''")
                .toFormatter();
    	
        setStandardActionBar(R.string.information);
        
        initViews();
     
        WeddingDrawerFragment.resetActualMenu();
        
        mWeddingUserParse.chatLogin(this);
        
        // An empty display name sends the user to edit the profile, passing the drawer's callback.
        if (mWeddingUserParse.getFieldUser().getDisplayName().isEmpty()) {
			EditProfileActivity.startActivity(this, weddingDrawerFragment.editProfileCallback);
		}
	}
    
	private void initViews() {
		faltan = (TextView) findViewById(R.id.faltan);

		photo = (ImageView) findViewById(R.id.photo);
        toGo = (TextView) findViewById(R.id.toGo);
        name = (TextView) findViewById(R.id.name);
        name.setText(mWeddingCustomized.getMarryName());
        title = (TextView) findViewById(R.id.title);
        title.setText(mWeddingCustomized.getMarryTitle());
        TextView description = (TextView) findViewById(R.id.description);
        description.setText(mWeddingCustomized.getMarryText());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Fall back to the default header when no header image is set
        if (!mWeddingCustomized.getMarryDefaultHeader() && mWeddingCustomized.getMarryImgHeader() == null) {
        	// saveEventually stores the flag through Parse whenever it can, so later loads take
        	// the default-header branch directly.
        	mWeddingCustomized.setMarryDefaultHeader(true);
            mWeddingCustomized.saveEventually();
        }
        // The default header shows the name and the faltan text in place of the photo; a custom
        // header shows only the photo, loading it if an image is set.
        if (mWeddingCustomized.getMarryDefaultHeader()) {
		    name.setVisibility(View.VISIBLE);
		    faltan.setVisibility(View.VISIBLE);
		    photo.setVisibility(View.GONE);
        } else {
            if (mWeddingCustomized.getMarryImgHeader() != null) {
                UniversalImageLoaderManager.loadImage(mWeddingCustomized.getMarryImgHeader().getUrl(), photo, progressBar);
            }
	        name.setVisibility(View.GONE);
	        faltan.setVisibility(View.GONE);
	        photo.setVisibility(View.VISIBLE);
        }
	        
        toGo = (TextView) findViewById(R.id.toGo);

		// Only when isNovio is true does the optional action show an edit icon that opens
		// InformationEditActivity; for anyone else the icon is cleared.
		if (mWeddingUserParse.isNovio()) {
        	ImageView actionOptional = (ImageView) mCustomBar.findViewById(R.id.actionOptional);
        	actionOptional.setImageResource(R.drawable.edit_action);
        	mCustomBar.findViewById(R.id.actionOptional).setOnClickListener(new View.OnClickListener() {
        		
        		@Override
        		public void onClick(View v) {
        			InformationEditActivity.startActivity(InformationActivity.this);
        		}
        	});
        } else {
        	ImageView actionOptional = (ImageView) mCustomBar.findViewById(R.id.actionOptional);
        	actionOptional.setImageResource(0);
        }
        
        // INVISIBLE, unlike GONE, keeps the faltan view's space in the layout when only the fixed
        // date is shown.
        if (mWeddingCustomized.getMarryCountdown()) {
        	findViewById(R.id.faltan).setVisibility(View.VISIBLE);
        	initCountdown();
	    } else {
	    	findViewById(R.id.faltan).setVisibility(View.INVISIBLE);
	    	// The pattern gives two-digit day, month and year with 24-hour time.
	    	toGo.setText(UtilsAndroid.formatDatePattern(mWedding.getDate(), "dd/MM/yy HH:mm"));
	    }
        if (UtilsAndroid.checkBodaGeorgina(mWedding)) {
        	TextView faltan = (TextView) findViewById(R.id.faltan);
        	faltan.setText("Falten");
        }
        
	}
    
    /**
     * The remaining time is the wedding time minus now, in milliseconds; zero or less shows the
     * finished text at once and starts no timer.
     */
    private void initCountdown() {
        DateTime now = DateTime.now();
        final DateTime weddingDate = new DateTime(mWedding.getDate());

        long totaldifference = (weddingDate.getMillis() - now.getMillis());
        if (totaldifference <= 0) {
            showFinished();
        } else {
            // Each tick works out the period again from the current clock instead of using
            // millisUntilFinished, split into years, months, days and time. Example: 1 day, 2
            // hours, 0 minutes and 5 seconds left prints "1d . 2h . 5''", since the zero minutes
            // are dropped along with their separator.
            countDownTimer = new CountDownTimer(totaldifference, EVERY_SECOND) {
                @Override
                public void onTick(long millisUntilFinished) {
                	toGo.setText(jodaTimeFormat.print(new Period(DateTime.now(), weddingDate,
                            PeriodType.yearMonthDayTime())));
                }

                @Override
                public void onFinish() {
                    showFinished();
                }
            };

            countDownTimer.start();
        }
    }

    protected void showFinished() {
        // Fills the txt0050 string with five zero arguments.
        toGo.setText(getString(R.string.txt0050, 0, 0, 0, 0, 0));
    }
    
}
