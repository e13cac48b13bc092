package com.oblatia.laputasuegra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.oblatia.laputasuegra.activity.DetailsActivity;
import com.oblatia.laputasuegra.base.MyApplication;
import com.oblatia.laputasuegra.base.Session;
import com.oblatia.laputasuegra.model.ActivityParse;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.parse.ParseTestSupport;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: the application as Robolectric creates it from the manifest, data made on
 * the local Parse server, and waiting for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MyApplication app;
    protected Session session;

    /**
     * The tests set the wedding and member on this session before opening the screens.
     */
    @Before
    public void startApp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // A normal permission: a phone grants it at install, Robolectric only when asked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        session = app.getSession();
    }

    @After
    public void resetParse() {
        // Runs after every test, including those that pointed Parse at a dead server or logged in
        // as another user.
        ParseTestSupport.reset();
    }

    /** Runs the main looper until the condition holds: the app's AsyncTasks and Parse callbacks end there. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 30 seconds in all, so a condition that never holds fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Idles before the first check, so a condition already met by queued work passes on
            // the first round.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Gives background threads time to post their results to the main looper before the
            // next idle.
            Thread.sleep(20);
        }
    }

    /**
     * 10 hex characters of a random UUID, for usernames, wedding names and codes that differ in
     * every run against the same server.
     */
    public static String unique() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Signs up a new user, who becomes the current user. */
    public static UserParse signUp(String displayName) throws Exception {
        UserParse user = new UserParse();
        user.setUsername("u" + unique());
        // Every test user has this password, and logInAs depends on it.
        user.setPassword("secret");
        user.setDisplayName(displayName);
        user.signUp();
        return user;
    }

    /** A wedding with its own guest and couple codes ("g" and "n" plus its tag), and its customization. */
    public static WeddingCustomizedParse newWedding(boolean isPublic) throws Exception {
        String tag = unique();
        WeddingParse wedding = new WeddingParse("Boda " + tag);
        wedding.put(WeddingParse.FIELD_CODE_GUEST, "g" + tag);
        wedding.put(WeddingParse.FIELD_CODE_NOVIOS, "n" + tag);
        wedding.put(WeddingParse.FIELD_PUBLIC, isPublic);
        wedding.save();
        // The constructor takes an Activity; this one is built but never set up or shown.
        WeddingCustomizedParse customized = new WeddingCustomizedParse(Robolectric.buildActivity(Activity.class).get(), wedding);
        customized.save();
        return customized;
    }

    /** Joins the current user to a wedding by code, as the launcher does, and opens it in the session. */
    protected WeddingUserParse join(String code) throws Exception {
        WeddingUserParse weddingUser = session.getParseManager().addWedding(code);
        // Fetched before ids and objects go into the session, so the screens get loaded objects
        // rather than bare pointers.
        weddingUser.getFieldWedding().fetchIfNeeded();
        weddingUser.getFieldWeddingCustomized().fetchIfNeeded();
        // Ids go into the preferences and objects into the session. ChatTest updates both when it
        // switches users.
        session.getPreferencesManager().setWeddingId(weddingUser.getFieldWedding().getObjectId());
        session.getPreferencesManager().setWeddingCustomizeId(weddingUser.getFieldWeddingCustomized().getObjectId());
        session.getPreferencesManager().setWeddingUserId(weddingUser.getObjectId());
        session.setActualWedding(weddingUser.getFieldWedding());
        session.setActualWeddingCustomized(weddingUser.getFieldWeddingCustomized());
        session.setActualWeddingUser(weddingUser);
        return weddingUser;
    }

    /** A post of the current user in the wedding, saved as the app saves one ("t" text, "i" photo, "v" video). */
    public static FileParse post(WeddingUserParse weddingUser, String type, String text, boolean isPublic) throws Exception {
        // The author is the current user, so call this after signUp or logInAs.
        FileParse file = new FileParse(weddingUser, (UserParse) ParseUser.getCurrentUser(), weddingUser.getFieldWedding());
        file.setType(type);
        file.setText(text);
        file.setPublic(isPublic);
        file.save();
        return file;
    }

    /** A like or a comment ("like", "comment") of a user on a post, saved as the app saves one. */
    public static ActivityParse react(UserParse from, FileParse file, String type) throws Exception {
        ActivityParse activity = new ActivityParse();
        activity.setType(type);
        activity.setFromUser(from);
        // The receiving user is always the post's author, whoever reacts.
        activity.setToUser(file.getUserParse());
        activity.setFile(file);
        activity.save();
        return activity;
    }

    /**
     * A post's details, opened by its id as My activity opens them, once its likes and comments
     * show. The wall, the way to every details screen, has left its post list in the session.
     */
    protected DetailsActivity openDetails(FileParse file) throws Exception {
        // An empty list, so the session holds a post list as it does after the wall, and the post
        // can only be found by its id.
        session.setFiles(new ArrayList<FileParse>());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra(DetailsActivity.EXTRA_CLOUD_FILE_ID, file.getObjectId());
        DetailsActivity activity = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.likesLayout).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Logs in again as a user made by signUp. */
    public static UserParse logInAs(UserParse user) throws Exception {
        ParseUser.logOut();
        // The password every signUp user gets.
        return (UserParse) ParseUser.logIn(user.getUsername(), "secret");
    }

    /** The first view of the given type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The root itself is checked first. Null when nothing in the tree matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
