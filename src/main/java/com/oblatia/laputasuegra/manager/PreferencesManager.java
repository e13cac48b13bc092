/*
 * Stores the chosen wedding references and three notification switches in the app's default
 * SharedPreferences, and turns those switches into push channel subscriptions. Setters write with
 * commit, which writes synchronously before returning. Getters return null for an id never stored
 * and true for a switch never set. setParseNotifications reads the stored switches, so a new
 * setting takes effect only once it is saved and that method runs again.
 */
package com.oblatia.laputasuegra.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParsePush;

public class PreferencesManager {

    //Variables
    public final static String WEDDING_CUSTOMIZE_ID = "WEDDING_CUSTOMIZE_ID";
    public final static String WEDDING_ID = "WEDDING_ID";
    public final static String WEDDING_USER_ID = "WEDDING_USER_ID";

    public final static String NOTIFICATIONS_SYSTEM = "NOTIFICATIONS_SYSTEM";
    public final static String NOTIFICATIONS_WEDDING = "NOTIFICATIONS_WEDDING";
    public final static String NOTIFICATIONS_PUBLICATIONS = "NOTIFICATIONS_PUBLICATIONS";

    //Object
    private SharedPreferences sharedPreferences;

    public PreferencesManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //Boda customizada: ID REFERENCIA
    public void setWeddingCustomizeId(String weddingCustomizeId) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(WEDDING_CUSTOMIZE_ID, weddingCustomizeId);
        edit.commit();
    }

    public String getWeddingCustomizeId() {
        return sharedPreferences.getString(WEDDING_CUSTOMIZE_ID, null);
    }

    //Boda Normal
    public void setWeddingId(String weddingId) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(WEDDING_ID, weddingId);
        edit.commit();
    }

    public String getWeddingId() {
        return sharedPreferences.getString(WEDDING_ID, null);
    }

    //Usuario de la boda
    public void setWeddingUserId(String weddingUserId) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(WEDDING_USER_ID, weddingUserId);
        edit.commit();
    }

    public String getWeddingUserId() {
        return sharedPreferences.getString(WEDDING_USER_ID, null);
    }

    public boolean getNotificationsSystem() {
        // Defaults to true, so this kind of notification stays on until it is switched off.
        return sharedPreferences.getBoolean(NOTIFICATIONS_SYSTEM, true);
    }

    public void setNotificationsSystem(boolean value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(NOTIFICATIONS_SYSTEM, value);
        edit.commit();
    }

    public boolean getNotificationsWedding() {
        return sharedPreferences.getBoolean(NOTIFICATIONS_WEDDING, true);
    }

    public void setNotificationsWedding(boolean value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(NOTIFICATIONS_WEDDING, value);
        edit.commit();
    }

    public boolean getNotificationsPublications() {
        return sharedPreferences.getBoolean(NOTIFICATIONS_PUBLICATIONS, true);
    }

    public void setNotificationsPublications(boolean value) {
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putBoolean(NOTIFICATIONS_PUBLICATIONS, value);
        edit.commit();
    }

    /**
     * Builds channel names as "ch_" + wedding object id + "_" + role + "_" + suffix. For wedding
     * id "abc" and role "i" that gives "ch_abc_i_system", "ch_abc_i_actions" and
     * "ch_abc_i_wedding". Each channel is subscribed when its switch is on and unsubscribed
     * otherwise, all in the background.
     */
    public void setParseNotifications(WeddingUserParse weddingUserParse) {
        String base = "ch_" + weddingUserParse.getFieldWedding().getObjectId() + "_" + weddingUserParse.getFieldRol() + "_";
        String channel = base + "system";
        if (getNotificationsSystem()) {
            ParsePush.subscribeInBackground(channel);
        } else {
            ParsePush.unsubscribeInBackground(channel);
        }
        // The publications switch controls the channel with the "actions" suffix.
        channel = base + "actions";
        if (getNotificationsPublications()) {
            ParsePush.subscribeInBackground(channel);
        } else {
            ParsePush.unsubscribeInBackground(channel);
        }
        channel = base + "wedding";
        if (getNotificationsWedding()) {
            ParsePush.subscribeInBackground(channel);
        } else {
            ParsePush.unsubscribeInBackground(channel);
        }
    }

}
