/*
 * Wraps the Parse SDK for the app. The constructor registers the model subclasses, initializes
 * Parse with the app id and client key from string resources, and enables the local datastore,
 * revocable sessions and the ParseFacebookUtils helpers. It also tags the current installation
 * with device details. The other methods build ParseQuery objects on those model classes and run
 * them with blocking getFirst or find calls, so each one holds the calling thread until the server
 * answers. An instance must be built before any query runs, since registration and initialization
 * happen only there. Several list lookups replace a null result with an empty list.
 */
package com.oblatia.laputasuegra.manager;

import android.content.Context;

import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.model.ActivityParse;
import com.oblatia.laputasuegra.model.AlertParse;
import com.oblatia.laputasuegra.model.CallusPromosParse;
import com.oblatia.laputasuegra.model.CallusRequestParse;
import com.oblatia.laputasuegra.model.ContactParse;
import com.oblatia.laputasuegra.model.EulaParse;
import com.oblatia.laputasuegra.model.EventsParse;
import com.oblatia.laputasuegra.model.FAQParse;
import com.oblatia.laputasuegra.model.FileParse;
import com.oblatia.laputasuegra.model.QuestionsParse;
import com.oblatia.laputasuegra.model.SuppliersParse;
import com.oblatia.laputasuegra.model.UserParse;
import com.oblatia.laputasuegra.model.WeddingCustomizedParse;
import com.oblatia.laputasuegra.model.WeddingParse;
import com.oblatia.laputasuegra.model.WeddingUserParse;
import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParseManager {

    //Finals
    public final static String FIELD_CREATED_AT = "createdAt";
    public final static String FIELD_OBJECT_ID = "objectId";

    //Queries
    public final static int PAGE_SIZE = 10;

    //Filters
    private final static String[] fileTypesAvailables = {FileParse.FILE_TYPE_TEXT, FileParse.FILE_TYPE_VIDEO, FileParse.FILE_TYPE_IMAGE};

    //Context
    private Context context;

    /**
     * Subclasses are registered before Parse.initialize so that queries on these classes return
     * the typed objects. The server address comes from the laputa.parse.server system property and
     * falls back to the built-in default when that property is unset.
     */
    public ParseManager(Context context) {
        this.context = context;
        ParseObject.registerSubclass(SuppliersParse.class);
        ParseObject.registerSubclass(EventsParse.class);
        ParseObject.registerSubclass(ActivityParse.class);
        ParseObject.registerSubclass(AlertParse.class);
        ParseObject.registerSubclass(EulaParse.class);
        ParseObject.registerSubclass(FileParse.class);
        ParseObject.registerSubclass(UserParse.class);
        ParseObject.registerSubclass(WeddingParse.class);
        ParseObject.registerSubclass(FAQParse.class);
        ParseObject.registerSubclass(ContactParse.class);
        ParseObject.registerSubclass(QuestionsParse.class);
        ParseObject.registerSubclass(CallusPromosParse.class);
        ParseObject.registerSubclass(CallusRequestParse.class);
        ParseObject.registerSubclass(WeddingCustomizedParse.class);
        ParseObject.registerSubclass(WeddingUserParse.class);
        Parse.initialize(new Parse.Configuration.Builder(context)
                .applicationId(context.getString(R.string.parse_app_id))
                .clientKey(context.getString(R.string.parse_client_key))
                .server(System.getProperty("laputa.parse.server", "https://parseapi.back4app.com"))
                .enableLocalDataStore()
                .build());
        // Switching to revocable sessions runs in the background, and its result is not awaited.
        ParseUser.enableRevocableSessionInBackground();
        ParseFacebookUtils.initialize(context);
        // Runs after initialization because it works on the current installation.
        configInstallation();
    }

    /**
     * Subscribes to a per-language push channel named "ch_" plus the lowercased language, so a
     * language value of "ES" would give "ch_es". It then stores language, device model and OS
     * release on the installation. Both calls run in the background, and failures are not reported
     * here.
     */
    private void configInstallation() {
        ParsePush.subscribeInBackground("ch_" + UtilsAndroid.getLang().toLowerCase());
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("deviceLanguage", UtilsAndroid.getLang());
        installation.put("deviceModel", UtilsAndroid.getDeviceName());
        installation.put("androidVersion", UtilsAndroid.getSystemVersionRelease());
        installation.saveInBackground();
    }

    //Boda
    public WeddingParse findWedding(String wedding_id) {
        //Lo buscamos con ID
        ParseQuery<WeddingParse> weddingsQuery = ParseQuery.getQuery(WeddingParse.class);
        // Matches on object id. Null is returned whenever getFirst throws, which covers both no
        // match and a server or network error; the exception is only printed.
        weddingsQuery.whereEqualTo(FIELD_OBJECT_ID, wedding_id);
        WeddingParse wedding = null;
        try {
            wedding = weddingsQuery.getFirst();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return wedding;
    }

    /**
     * Joins the current user to the active wedding whose code_custom or code_custom_novios equals
     * the given code. It creates the customized-wedding record and the membership when they are
     * absent. It returns the saved membership, or null when no wedding matches or any lookup or
     * save fails.
     */
    public WeddingUserParse addWedding(final String code) {
        WeddingParse weddingParse;
        WeddingCustomizedParse weddingCustomizedParse;
        WeddingUserParse weddingUserParse = null;
        //Busqueda de la boda
        ParseQuery<WeddingParse> weddingsNoviosQuery = ParseQuery.getQuery(WeddingParse.class);
        weddingsNoviosQuery.whereEqualTo("active", true);
        weddingsNoviosQuery.whereEqualTo("code_custom_novios", code);
        ParseQuery<WeddingParse> weddingsInvitadosQuery = ParseQuery.getQuery(WeddingParse.class);
        weddingsInvitadosQuery.whereEqualTo("active", true);
        weddingsInvitadosQuery.whereEqualTo("code_custom", code);

        List<ParseQuery<WeddingParse>> queries = new ArrayList<>();
        queries.add(weddingsInvitadosQuery); queries.add(weddingsNoviosQuery);
        // The OR of the two queries lets either code field match the same input.
        ParseQuery<WeddingParse> innerQuery = ParseQuery.or(queries);

        try {
            weddingParse = innerQuery.getFirst();
        } catch (ParseException e) {
            // getFirst throws when nothing matches, so an unknown or inactive code ends here with
            // null.
            return weddingUserParse;
        }

        //Busqueda de la boda personalizada
        ParseQuery<WeddingCustomizedParse> weddingCustomizedQuery = ParseQuery.getQuery(WeddingCustomizedParse.class);
        weddingCustomizedQuery.whereEqualTo("wedding", weddingParse);
        weddingCustomizedQuery.include("wedding");
        try {
            weddingCustomizedParse = weddingCustomizedQuery.getFirst();
        } catch (ParseException e) {
            // Only a missing record is created on demand; any other error aborts with null.
            if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                weddingCustomizedParse = new WeddingCustomizedParse();
                weddingCustomizedParse.setWeddingParse(weddingParse);
                // Saved before it is used below as a query pointer, which needs its id.
                try {
                    weddingCustomizedParse.save();
                } catch (ParseException e1) {
                    return null;
                }
            } else {
                return null;
            }
        }

        //Agregamos el usuario a la boda
        String rol = "n";

        // The role starts as "n" and becomes "i" only when the code equals the wedding's
        // getCodeGuest value. A code that matched only code_custom_novios therefore keeps "n".
        if (weddingCustomizedParse.getWeddingParse().getCodeGuest().compareTo(code) == 0) {
            rol = "i";
        }

        ParseQuery<WeddingUserParse> queryWeddingUser = ParseQuery.getQuery(WeddingUserParse.class);
        queryWeddingUser.whereEqualTo("wcustomize", weddingCustomizedParse);
        queryWeddingUser.whereEqualTo("user", ParseUser.getCurrentUser());
        // An existing membership has its role overwritten; only "not found" creates a new one,
        // other failures return null.
        try {
            weddingUserParse = queryWeddingUser.getFirst();
            weddingUserParse.changeRol(rol);
            weddingUserParse.save();
        } catch (ParseException e) {
            // A non-null weddingUserParse means the lookup succeeded and then changeRol or save
            // threw, so null is returned instead of creating a second membership. Otherwise only a
            // not-found error falls through to creation.
            if (weddingUserParse != null || e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                return null;
            }
            // The cast works because UserParse is registered as the user subclass in the
            // constructor.
            weddingUserParse = new WeddingUserParse(weddingCustomizedParse, (UserParse) ParseUser.getCurrentUser(), rol);
            try {
                weddingUserParse.save();
            } catch (ParseException e1) {
                // A failed save of the new membership yields null.
                weddingUserParse = null;
            }
        }

        return weddingUserParse;
    }

    //Archivo
    public FileParse findFile(String id) {
        // The wedding and user pointers are included so they arrive fetched with the file. Null is
        // returned on no match or on any error.
        ParseQuery<FileParse> query = ParseQuery.getQuery(FileParse.class);
        query.whereEqualTo(FIELD_OBJECT_ID, id);
        query.include("wedding");
        query.include("user");
        FileParse fileParse = null;
        try {
            fileParse = query.getFirst();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fileParse;
    }

    /**
     * Returns one page of at most PAGE_SIZE files of the allowed types for the membership's
     * wedding, newest first, starting at skip. For example, skip 20 gives the third page. The
     * user's own files are always part of the result, OR-ed with a set that depends on the role.
     * Each returned file loads its activities before the list is returned.
     */
    public List<FileParse> findFiles(int skip, WeddingUserParse weddingUserParse) throws ParseException {
        List<ParseQuery<FileParse>> queries = new ArrayList<ParseQuery<FileParse>>();
        ParseQuery<FileParse> queryUserFiles = ParseQuery.getQuery(FileParse.class);
        queryUserFiles.whereEqualTo("wedding", weddingUserParse.getFieldWedding());
        queryUserFiles.whereEqualTo("user", ParseUser.getCurrentUser());
        queryUserFiles.whereContainedIn("type", Arrays.asList(fileTypesAvailables));
        queries.add(queryUserFiles);
        if(weddingUserParse.isNovio()) {
            //Todos los archivos de la boda
            ParseQuery<FileParse> queryNovioFiles = ParseQuery.getQuery(FileParse.class);
            queryNovioFiles.whereEqualTo("wedding", weddingUserParse.getFieldWedding());
            queryNovioFiles.whereContainedIn("type", Arrays.asList(fileTypesAvailables));
            queries.add(queryNovioFiles);
        } else if(weddingUserParse.isGestor()) {
            //Archivos publicos de la boda
            ParseQuery<FileParse> queryGestorFiles = ParseQuery.getQuery(FileParse.class);
            queryGestorFiles.whereEqualTo("wedding", weddingUserParse.getFieldWedding());
            queryGestorFiles.whereEqualTo("public", true);
            queryGestorFiles.whereContainedIn("type", Arrays.asList(fileTypesAvailables));
            queries.add(queryGestorFiles);
        } else {
            //Archivos publicos, excepto los de usuarios bloqueados.
            ParseQuery<FileParse> queryPublicFiles = ParseQuery.getQuery(FileParse.class);
            queryPublicFiles.whereEqualTo("wedding", weddingUserParse.getFieldWedding());
            queryPublicFiles.whereEqualTo("public", true);
            queryPublicFiles.whereContainedIn("type", Arrays.asList(fileTypesAvailables));
            ParseQuery innerQuery = new ParseQuery<UserParse>(UserParse.class);
            innerQuery.whereContainedIn(FIELD_OBJECT_ID, weddingUserParse.getFieldWedding().getUsersBlocked());
            // The inner query matches users whose ids are in the wedding's getUsersBlocked list,
            // and whereDoesNotMatchQuery drops files whose user is among them.
            queryPublicFiles.whereDoesNotMatchQuery("user", innerQuery);
            queries.add(queryPublicFiles);
        }
        // Because the OR combines the subqueries, a file matched by more than one of them still
        // comes back once.
        ParseQuery<FileParse> mainQuery = ParseQuery.or(queries);
        mainQuery.setLimit(PAGE_SIZE);
        mainQuery.include("user");
        mainQuery.include("wedding");
        mainQuery.include("wedding_user");
        mainQuery.orderByDescending(FIELD_CREATED_AT);
        mainQuery.setSkip(skip);
        List<FileParse> files = mainQuery.find();
        for (FileParse file : files) {
            // One extra call is made per file after the page query.
            file.downloadActivities();
        }
        return files;
    }

    //Static Activities General
    public static List<ActivityParse> findActivities(FileParse fileParse) throws ParseException {
        // Returns up to 1000 activities on the given file, newest first, with fromUser fetched.
        // The OR wraps a single query, so it matches the same rows as that query alone.
        List<ParseQuery<ActivityParse>> queries = new ArrayList<ParseQuery<ActivityParse>>();
        ParseQuery<ActivityParse> queryFileActivities = ParseQuery.getQuery(ActivityParse.class);
        queryFileActivities.whereEqualTo("file", fileParse);
        queries.add(queryFileActivities);

        ParseQuery<ActivityParse> mainQuery = ParseQuery.or(queries);
        mainQuery.include("fromUser");
        mainQuery.orderByDescending(FIELD_CREATED_AT);
        mainQuery.setLimit(1000);
        return mainQuery.find();
    }

    /**
     * Returns the entries for one language, sorted ascending by the order field. An unknown
     * language gives an empty list rather than null. No limit is set, so the query's default limit
     * bounds the count.
     */
    public List<EulaParse> findEula(String language) throws ParseException {
        ParseQuery<EulaParse> eulaQuery = ParseQuery.getQuery(EulaParse.class);
        eulaQuery.whereEqualTo("language", language);
        eulaQuery.orderByAscending("order");
        List<EulaParse> eulas = eulaQuery.find();
        if (eulas == null) {
            eulas = new ArrayList<EulaParse>();
        }
        return eulas;
    }

    //Actividades del usuario.
    public List<ActivityParse> findUserActivities(WeddingUserParse weddingUserParse) throws ParseException {
        // Collects activities addressed to this member's user, excluding those the same user sent.
        // The inner query limits them to files of the member's wedding with an allowed type.
        // Results are newest first, at most 1000.
        ParseQuery<ActivityParse> activitiesQuery = ParseQuery.getQuery(ActivityParse.class);
        activitiesQuery.whereEqualTo("toUser", weddingUserParse.getFieldUser());
        activitiesQuery.whereNotEqualTo("fromUser", weddingUserParse.getFieldUser());
        //Subconsulta para obtener los archivos de la boda
        ParseQuery innerQuery = new ParseQuery<FileParse>(FileParse.class);
        innerQuery.whereEqualTo("wedding", weddingUserParse.getFieldWedding());
        innerQuery.whereContainedIn("type", Arrays.asList(fileTypesAvailables));
        activitiesQuery.whereMatchesQuery("file", innerQuery);
        activitiesQuery.orderByDescending(FIELD_CREATED_AT);
        activitiesQuery.setLimit(1000);
        activitiesQuery.include("fromUser");
        List<ActivityParse> activities = activitiesQuery.find();
        if (activities == null) {
            activities = new ArrayList<ActivityParse>();
        }
        return activities;
    }

    /**
     * Returns the active events of a wedding sorted ascending by fecha, capped at 1000 and never
     * null.
     */
    public List<EventsParse> findEvents(WeddingParse weddingParse) throws ParseException {
        ParseQuery<EventsParse> eventsQuery = ParseQuery.getQuery(EventsParse.class);
        eventsQuery.whereEqualTo("wedding", weddingParse);
        eventsQuery.whereEqualTo("active", true);
        eventsQuery.orderByAscending("fecha");
        eventsQuery.setLimit(1000);
        List<EventsParse> events = eventsQuery.find();
        if(events == null) {
            events = new ArrayList<EventsParse>();
        }
        return events;
    }

    /**
     * Returns members of the wedding whose rol is not "n". Members given "n" in addWedding are
     * left out, while those given "i" remain. User and wedding come back fetched.
     */
    public List<WeddingUserParse> findGuests(WeddingParse weddingParse) throws ParseException {
        ParseQuery<WeddingUserParse> query = ParseQuery.getQuery(WeddingUserParse.class);
        query.whereEqualTo("wedding", weddingParse);
        query.whereNotEqualTo("rol", "n");
        query.include("user");
        query.include("wedding");
        query.setLimit(1000);
        return query.find();
    }

    /**
     * Returns the other members of the same wedding with chat set to true. The caller's own
     * membership is excluded by its object id.
     */
    public List<WeddingUserParse> findChatUsers(WeddingUserParse weddingUserParse) throws ParseException {
        ParseQuery<WeddingUserParse> query = ParseQuery.getQuery(WeddingUserParse.class);
        query.whereEqualTo("wedding", weddingUserParse.getFieldWedding());
        query.whereEqualTo("chat", true);
        query.whereNotEqualTo(FIELD_OBJECT_ID, weddingUserParse.getObjectId());
        query.include("user");
        query.setLimit(1000);
        return query.find();
    }

    /**
     * Matches active suppliers whose weddings value holds this wedding's id or the literal "all",
     * so suppliers marked for every wedding are included. Highest priority comes first.
     */
    public List<SuppliersParse> findCredits(WeddingParse weddingParse) throws ParseException {
        ParseQuery<SuppliersParse> creditsQuery = ParseQuery.getQuery(SuppliersParse.class);
        creditsQuery.whereEqualTo("active", true);
        creditsQuery.orderByDescending("priority");
        ArrayList<String> weddingIds = new ArrayList<String>();
        weddingIds.add(weddingParse.getObjectId());
        weddingIds.add("all");
        creditsQuery.whereContainedIn("weddings", weddingIds);
        creditsQuery.setLimit(1000);
        List<SuppliersParse> credits = creditsQuery.find();
        if (credits == null) {
            credits = new ArrayList<SuppliersParse>();
        }
        return credits;
    }

    /**
     * Returns the active questions of a wedding, sorted ascending by order, capped at 1000 and
     * never null.
     */
    public List<QuestionsParse> findWeddingQuestions(WeddingParse weddingParse) throws ParseException {
        ParseQuery<QuestionsParse> query = ParseQuery.getQuery(QuestionsParse.class);
        query.whereEqualTo("wedding", weddingParse);
        query.whereEqualTo("active", true);
        query.orderByAscending("order");
        query.include("wedding");
        query.setLimit(1000);
        List<QuestionsParse> wedAlerts = query.find();
        if(wedAlerts == null) {
            wedAlerts = new ArrayList<QuestionsParse>();
        }
        return wedAlerts;
    }

    /**
     * Loads the users whose ids appear in the question's yes or no arrays and skips an array that
     * is null. An id present in both arrays still yields a single user.
     */
    public List<UserParse> findAnswers(QuestionsParse question) throws ParseException {
        ParseQuery<UserParse> query = ParseQuery.getQuery(UserParse.class);
        List<String> usersId = new ArrayList<String>();
        if(question.getYesArray() != null) {
            usersId.addAll(question.getYesArray());
        }
        if(question.getNoArray() != null) {
            usersId.addAll(question.getNoArray());
        }
        query.whereContainedIn(FIELD_OBJECT_ID, usersId);
        query.setLimit(1000);
        List<UserParse> answers = query.find();
        if (answers == null) {
            answers = new ArrayList<UserParse>();
        }
        return answers;
    }

}
