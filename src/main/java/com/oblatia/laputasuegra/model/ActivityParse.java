package com.oblatia.laputasuegra.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Representa un posible evento en la plataforma. Estos eventos pueden ser: likes y comentarios
 */
@ParseClassName("Activity")
public class ActivityParse extends ParseObject {
    /**
     * The type strings are matched with equals in FileParse.DownloadActivities, so a stored type
     * with other casing is sorted into neither likes nor comments.
     */
    public static final String ACTIVITY_TYPE_LIKE = "like";
    public static final String ACTIVITY_TYPE_COMMENT = "comment";

    public static final String FIELD_DEMO = "demo";
    public static final String FIELD_FILE = "file";
    public static final String FIELD_FROM_USER = "fromUser";
    public static final String FIELD_TO_USER = "toUser";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_CONTENT = "content";

    /**
     * Parse builds subclasses by reflection, so a public no-argument constructor must stay.
     */
    public ActivityParse() {
        // A default constructor is required.
    }

    /**
     * Obtiene el contenido de la actividad
     *
     * @return El contenido de la actividad. Si no hay nada, null
     */
    public String getContent() {
        return getString(FIELD_CONTENT);
    }

    /**
     * Establece el contenido de la actividad
     *
     * @param content El contenido a establecer
     */
    public void setContent(String content) {
        put(FIELD_CONTENT, content);
    }

    /**
     * Obtiene el archivo relacionado con la actividad
     *
     * @return El archivo relacionado con la actividad
     */
    public FileParse getFile() {
        return (FileParse) getParseObject(FIELD_FILE);
    }

    /**
     * Establece el archivo relacionado con la actividad
     *
     * @param file El archivo a establecer
     */
    public void setFile(FileParse file) {
        put(FIELD_FILE, file);
    }

    /**
     * Obtiene el usuario que ha generado esta actividad
     *
     * @return Usuario que ha generado esta actividad
     */
    public UserParse getFromUser() {
        return (UserParse) getParseObject(FIELD_FROM_USER);
    }

    /**
     * Establece el usuario que ha generado esta actividad
     *
     * @param fromUser Usuario que ha generado esta actividad
     */
    public void setFromUser(UserParse fromUser) {
        put(FIELD_FROM_USER, fromUser);
    }

    /**
     * Obtiene el usuario que ha recibido la esta actividad
     *
     * @return Usuario que ha recibido esta actividad
     */
    public UserParse getToUser() {
        return (UserParse) getParseObject(FIELD_TO_USER);
    }

    /**
     * Establece el usuario que ha recibido esta actividad
     *
     * @param toUser Usuario que ha recibido esta actividad
     */
    public void setToUser(UserParse toUser) {
        put(FIELD_TO_USER, toUser);
    }

    /**
     * Obtiene el tipo de actividad
     *
     * @return El tipo de actividad
     */
    public String getType() {
        return getString(FIELD_TYPE);
    }

    /**
     * Establece el tipo de actividad
     *
     * @param type Tipo de actividad
     */
    public void setType(String type) {
        put(FIELD_TYPE, type);
    }

    /**
     * Establece Demo a false
     */
    public void setDemoFalse() {
        put(FIELD_DEMO, false);
    }

    /**
     * Guarda una acción de Like
     */
    public static void saveLike(FileParse fileParse) {
        // Toggles the current user's like: if one is found it is removed, otherwise a new one is
        // created.
        ActivityParse userLiked = fileParse.userLikedActivity();

        // Se ha pulsado sobre el like, eliminar like
        if (userLiked != null) {
            // The delete is queued with deleteEventually and the local list is updated at once, so
            // the UI shows the change before the server confirms it.
            userLiked.deleteEventually();
            fileParse.getLikes().remove(userLiked);
            fileParse.setLikedByUser(null);
        }
        // De lo contrario, añadimos un like
        else {
            userLiked = new ActivityParse();
            userLiked.setType(ActivityParse.ACTIVITY_TYPE_LIKE);
            userLiked.setFromUser((UserParse) ParseUser.getCurrentUser());
            userLiked.setToUser(fileParse.getUserParse());
            userLiked.setFile(fileParse);
            userLiked.setDemoFalse();
            userLiked.saveInBackground();
            // The new like goes to the head of the list so it shows first. It is added even if
            // saveInBackground later fails, so the local count can differ from the server.
            fileParse.getLikes().add(0, userLiked);
            fileParse.setLikedByUser(userLiked);
        }
    }
}
