/*
 * Models a wedding as a Parse object. It holds the name, date, guest and couple access codes,
 * visibility and sharing flags, a list of blocked user ids and a guest count. The constructor
 * seeds a new wedding with a random eight-character guest code and a date three calendar months
 * ahead. setCustomCode makes a blocking check that no other wedding uses a guest code before
 * saving it. pendingQuestions is a client-only count of active questions the current user has not
 * answered. findPendingQuestions fills it, and reducePendingAlerts lowers it.
 */
package com.oblatia.laputasuegra.model;

import com.oblatia.laputasuegra.util.UtilsAndroid;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

@ParseClassName("Wedding")
public class WeddingParse extends ParseObject {

    public static final String FIELD_DEMO= "demo";
    public static final String FIELD_PROFILE_PICTURE = "profilePicture";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_CONTACT = "contact";
    public static final String FIELD_PUBLIC = "public";
    public static final String FIELD_SHARING_ALLOWED = "sharing_allowed";
    public static final String FIELD_CODE_GUEST = "code_custom";
    public static final String FIELD_CODE_NOVIOS = "code_custom_novios";
    public static final String FIELD_USERS_BLOCKED = "users_blocked";
    public static final String FIELD_INVITADOS = "invitados";

    /**
     * Never stored in Parse. Null means not computed yet.
     */
    public Integer pendingQuestions = null;

    public WeddingParse() {
    }
    public WeddingParse(String weddingName) {
        super();
        put(FIELD_DEMO, false);
        put(FIELD_SHARING_ALLOWED,true);
        put(FIELD_ACTIVE,true);
        put(FIELD_PUBLIC, false);
        // This constructor does not check the random code against other weddings.
        put(FIELD_CODE_GUEST, UtilsAndroid.randomString(8));
        put(FIELD_NAME,weddingName);

        // The default date is the creation time plus three calendar months.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 3);

        put(FIELD_DATE, cal.getTime());
    }

    /// Blocked Users
    public boolean isBlocked(UserParse user) {

       return getUsersBlocked().contains(user.getObjectId());
    }

    /// Codes

    public String getCodeGuest (){
        return getString(FIELD_CODE_GUEST);
    }

    public String getCodeNovio() { return getString(FIELD_CODE_NOVIOS);};

    //Method to try to change access code
    //Return false if the code is already taken, or could not be checked or saved

    public boolean setCustomCode(WeddingParse actualWedding, String newCode) {

        boolean success = false;

        ParseQuery<WeddingParse> query = ParseQuery.getQuery(WeddingParse.class);
        query.whereEqualTo(FIELD_CODE_GUEST, newCode);

        try {
            // getFirst throws OBJECT_NOT_FOUND when no wedding has the code, so the code is only
            // taken in that catch path; a found match or any other failure leaves success false.
            WeddingParse wedding= query.getFirst();

        } catch (ParseException e) {
            e.printStackTrace();
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                return false;
            }

            actualWedding.put(FIELD_CODE_GUEST, newCode);

            try {
                actualWedding.save();
                success = true;
            } catch (ParseException e1){
            }
        }

        return success;
    }


    // PUBLIC

    public boolean isPublic() {
        return getBoolean(FIELD_PUBLIC);
    }

    /// GESTORS

    public boolean isSharingAllowed() {
        return getBoolean(FIELD_SHARING_ALLOWED);
    }

    /// DATE
    public Date getDate() {
        return getDate(FIELD_DATE);
    }
    public void setDate(Date date) {
        put(FIELD_DATE, date);
    }

    /// NAME
    public String getName() {
        return getString(FIELD_NAME);
    }
    public void setName(String name) {
        put(FIELD_NAME, name);
    }

    // PROFILE PICTURE
    public ParseFile getProfilePicture() {
        return getParseFile(FIELD_PROFILE_PICTURE);
    }
    public void setProfilePicture(ParseFile parseFile) {
        put(FIELD_PROFILE_PICTURE, parseFile);
    }


    /**
     * addAllUnique keeps ids unique. Nothing is saved here, so the caller must save the wedding.
     */
    public void addUserBlocked (UserParse user){

        // Makes sure the blocked list exists
        getUsersBlocked();
        ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(user.getObjectId());

        addAllUnique(FIELD_USERS_BLOCKED,userIds);
    }

    /**
     * Removes every occurrence of the user's id. As with adding, the caller must save.
     */
    public void removeUserBlocked (UserParse user){

        ArrayList<String> userIds = new ArrayList<String>();
        userIds.add(user.getObjectId());
        removeAll(FIELD_USERS_BLOCKED, userIds);
    }

    public List<String> getUsersBlocked(){
        if (getList(FIELD_USERS_BLOCKED)==null) {
            put(FIELD_USERS_BLOCKED, new JSONArray());
        }

        return getList(FIELD_USERS_BLOCKED);
    }

    public boolean isUserBlocked (ParseUser user){

        return getUsersBlocked().contains(user.getObjectId());
    }


    // ALERTS
    public void reducePendingAlerts () {
        this.pendingQuestions = pendingQuestions.intValue() - 1;
    }

    public Integer getPendingQuestions (){
        return ((this.pendingQuestions==null) ? 0 : this.pendingQuestions);
    }

    public void setPendingQuestions (int pendingQuestions){
        this.pendingQuestions = pendingQuestions;
    }

    /**
     * Makes blocking calls and needs a logged-in current user. The count starts at 0. Each active
     * question of this wedding adds one, and takes it back if the user already answered. For
     * example, 3 active questions with 1 answered gives 2. A failed query leaves 0. Once set,
     * later calls do nothing.
     */
    public void findPendingQuestions () {
        //Only computed while pendingQuestions is not set yet
        if (this.pendingQuestions==null) {

            this.pendingQuestions=0;

            ParseQuery<QuestionsParse> wedAlertQuery = ParseQuery.getQuery(QuestionsParse.class);
            wedAlertQuery.whereEqualTo(QuestionsParse.FIELD_WEDDING, this);
            wedAlertQuery.whereEqualTo(QuestionsParse.FIELD_ACTIVE, true);
            // The ordering does not affect the count.
            wedAlertQuery.orderByAscending(QuestionsParse.FIELD_ORDER);

            try {

                String userId = ParseUser.getCurrentUser().getObjectId();

                List<QuestionsParse> wedAlerts = wedAlertQuery.find();

                for (QuestionsParse wedAlert: wedAlerts){

                    this.pendingQuestions++;
                    if (wedAlert.isAnswered(userId)) this.pendingQuestions--;

                }
            } catch (ParseException e) {
                this.pendingQuestions = 0;
                e.printStackTrace();
            }

        }
    }

    public String getContact (){
        return getString(FIELD_CONTACT);
    }

    /**
     * Parse's getInt returns 0 when the column is absent.
     */
    public int getInvitados (){
        return getInt(FIELD_INVITADOS);
    }

    public void setInvitados (int invitados){
        put(FIELD_INVITADOS, invitados);
    }
}
