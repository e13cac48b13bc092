/*
 * Extends ParseUser for Parse's built-in _User class. It adds a display name and two profile
 * picture sizes. The role field names weddings_invitado and weddings_gestor match the columns that
 * QuestionsParse.countAnswers filters on. findUserParse is a blocking lookup by objectId.
 */
package com.oblatia.laputasuegra.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;

@ParseClassName("_User")
public class UserParse extends ParseUser {

    public static final String FIELD_OBJECT_ID = "objectId";
    public static final String FIELD_DISPLAY_NAME = "displayName";
    public static final String FIELD_PROFILE_PICTURE_MEDIUM = "profilePictureMedium";
    public static final String FIELD_PROFILE_PICTURE_SMALL = "profilePictureSmall";
    public static final String FIELD_CHAT_ENABLED = "chat_enabled";
    public static final String FIELD_WEDDINGS_INVITADO = "weddings_invitado";
    public static final String FIELD_WEDDINGS_NOVIO = "weddings_novio";
    public static final String FIELD_WEDDINGS_GESTOR = "weddings_gestor";

    public String getDisplayName() {
        // Never returns null. A missing display name becomes an empty string.
        return getString(FIELD_DISPLAY_NAME)==null ? "" : getString(FIELD_DISPLAY_NAME) ;
    }

    public void setDisplayName(String displayName) {

        put(FIELD_DISPLAY_NAME, displayName);
    }

    public ParseFile getProfilePictureMedium() {
        return getParseFile(FIELD_PROFILE_PICTURE_MEDIUM);
    }

    public void setProfilePictureMedium(ParseFile file) {

        put(FIELD_PROFILE_PICTURE_MEDIUM, file);
    }

    /**
     * Blocking lookup. Returns null if no user matches the id or the query fails.
     */
    public static UserParse findUserParse (String userId){

        ParseQuery<UserParse> query = ParseQuery.getQuery(UserParse.class);
        query.whereEqualTo(FIELD_OBJECT_ID, userId);

        UserParse userParse = null;

        try {
            userParse = query.getFirst();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return userParse;
    }



    public ParseFile getProfilePictureSmall() {
        return getParseFile(FIELD_PROFILE_PICTURE_SMALL);
    }

    public void setProfilePictureSmall(ParseFile file) {

        put(FIELD_PROFILE_PICTURE_SMALL, file);
    }



}
