/*
 * Application entry point that builds one Session when the process starts and fills it with one
 * manager of each kind, each constructed with the application context. Activities reach this
 * Session through StandardActivity.getSession, which casts the application to this class. It also
 * supplies the image-editing SDK's client credentials through the IAviaryClientCredentials
 * callbacks.
 */
package com.oblatia.laputasuegra.base;

import android.support.multidex.MultiDexApplication;

import com.adobe.creativesdk.aviary.IAviaryClientCredentials;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.manager.AmazonS3Manager;
import com.oblatia.laputasuegra.manager.AnalyticsManager;
import com.oblatia.laputasuegra.manager.MultimediaManager;
import com.oblatia.laputasuegra.manager.ParseManager;
import com.oblatia.laputasuegra.manager.PreferencesManager;
import com.oblatia.laputasuegra.manager.TypefacesManager;
import com.oblatia.laputasuegra.manager.UniversalImageLoaderManager;
import com.sendbird.android.SendBird;

import net.danlew.android.joda.JodaTimeAndroid;

public class MyApplication extends MultiDexApplication implements IAviaryClientCredentials {

	@Override
	public void onCreate() {
		super.onCreate();
		// Joda-Time and SendBird are set up before any manager is built, SendBird with the app id
		// held in string resources.
		JodaTimeAndroid.init(this);
		SendBird.init(getApplicationContext(), getString(R.string.sendbird_app_id));
		// A new session is made on each onCreate, and it is fully populated before any activity
		// can ask for it.
		session = new Session();

		session.setParseManager(new ParseManager(getApplicationContext()));
		session.setAmazonS3Manager(new AmazonS3Manager(getApplicationContext()));
		session.setUniversalImageLoaderManager(new UniversalImageLoaderManager(getApplicationContext()));
		session.setPreferencesManager(new PreferencesManager(getApplicationContext()));
		session.setMultimediaManager(new MultimediaManager(getApplicationContext()));
		session.setAnalyticsManager(new AnalyticsManager(getApplicationContext()));
		session.setTypefacesManager(new TypefacesManager(getApplicationContext()));
	}

	private Session session;

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	@Override
	public String getClientID() {
		return "YOUR_AVIARY_CLIENT_ID";
	}

	@Override
	public String getClientSecret() {
		return "YOUR_AVIARY_CLIENT_SECRET";
	}

	@Override
	public String getBillingKey() {
		return "";
	}
}
