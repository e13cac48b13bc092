/*
 * Sends app events to Google Analytics through one tracker, built from the tracking id in the
 * app's string resources. Callers pass a category, an action and a label for each event.
 */
package com.oblatia.laputasuegra.manager;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.oblatia.laputasuegra.R;

/**
 * Records the app's events with Google Analytics; send is the one place events go.
 */
public class AnalyticsManager {

    //Object
    private Tracker tracker;

    public AnalyticsManager(Context context) {
        tracker = GoogleAnalytics.getInstance(context).newTracker(context.getString(R.string.ga_tracking_id));
    }

    public void send(String category, String action, String label) {
        // Each call sends one event hit, with the three strings used exactly as given.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }
}
