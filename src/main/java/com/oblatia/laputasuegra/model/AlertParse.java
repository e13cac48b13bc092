/*
 * Maps the Parse class Alert, which ties together an EULA object, a file and the user who sent it,
 * each stored as a pointer field. Each getter reads its key and casts to the model subclass. Each
 * setter only puts the value, so nothing reaches the server until the object is saved.
 */
package com.oblatia.laputasuegra.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Representa una alerta para la plataforma
 */
@ParseClassName("Alert")
public class AlertParse extends ParseObject {
    // variable field names
    private static final String FIELD_EULA_PARSE = "EULA";
    private static final String FIELD_FILE = "file";
    private static final String FIELD_FROM_USER = "fromUser";

    // constructor
    public AlertParse() {
        // A default constructor is required.
    }

    // getters y setters
    public EulaParse getEulaParse() {
        // An unset key yields null, which the cast lets through.
        return (EulaParse) getParseObject(FIELD_EULA_PARSE);
    }

    public void setEulaParse(EulaParse eulaParse) {
        put(FIELD_EULA_PARSE, eulaParse);
    }

    public FileParse getFile() {
        return (FileParse) getParseObject(FIELD_FILE);
    }

    public void setFile(FileParse file) {
        put(FIELD_FILE, file);
    }

    public UserParse getFromUser() {
        return (UserParse) getParseObject(FIELD_FROM_USER);
    }

    public void setFromUser(UserParse fromUser) {
        put(FIELD_FROM_USER, fromUser);
    }
}
