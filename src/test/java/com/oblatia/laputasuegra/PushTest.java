/*
 * Checks push handling under Robolectric: a broadcast shaped like a Parse push becomes a
 * notification, and the notification preferences decide which channels the installation subscribes
 * to. Channel names are ch_, then the wedding id, then _i_, then a suffix. The second test changes
 * flags and applies them again with setParseNotifications, then polls the installation's channel
 * list.
 */
package com.oblatia.laputasuegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.oblatia.laputasuegra.manager.PreferencesManager;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A push becomes a notification with the app's icon; the flags choose the push channels. */
public class PushTest extends AppTestBase {

    @Test
    public void pushShowsNotificationWithAppIcon() throws Exception {
        // The receiver reads this action and the com.parse.Data JSON; its alert value becomes the
        // notification text.
        Intent push = new Intent("com.parse.push.intent.RECEIVE");
        push.setPackage(app.getPackageName());
        push.putExtra("com.parse.Data", "{\"alert\":\"Nueva foto en el muro\"}");
        app.sendBroadcast(push);

        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(() -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(R.drawable.notification_icon_lollipop_xhdpi, notification.getSmallIcon().getResId());
        assertEquals("Nueva foto en el muro", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void notificationFlagsChooseSubscribedChannels() throws Exception {
        signUp("Ana");
        WeddingParse wedding = newWedding(true).getWeddingParse();
        WeddingUserParse member = join(wedding.getCodeGuest());
        PreferencesManager preferences = session.getPreferencesManager();
        final String base = "ch_" + wedding.getObjectId() + "_i_";

        preferences.setParseNotifications(member);
        // With the default flags, all three channels are subscribed.
        waitFor(() -> channels().containsAll(Arrays.asList(base + "system", base + "actions", base + "wedding")));

        preferences.setNotificationsSystem(false);
        preferences.setNotificationsPublications(false);
        preferences.setParseNotifications(member);
        // Turning off system and publications drops the system and actions channels, while wedding
        // stays.
        waitFor(() -> !channels().contains(base + "system") && !channels().contains(base + "actions"));
        assertTrue(channels().contains(base + "wedding"));
    }

    /**
     * Returns an empty list while the installation has no channels field.
     */
    private static List<String> channels() {
        List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
        return channels == null ? Collections.<String>emptyList() : channels;
    }
}
