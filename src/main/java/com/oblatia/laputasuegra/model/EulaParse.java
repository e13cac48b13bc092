package com.oblatia.laputasuegra.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * Representa un texto legal o un motivo de denuncia de la plataforma
 */
@ParseClassName("EULA")
public class EulaParse extends ParseObject {
    // field names
    public static final String FIELD_TITLE = "title";
    /**
     * Column names in the Parse class "EULA". Renaming them reads other columns.
     */
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_TYPE = "type";

    // constructors
    public EulaParse() {
        // A default constructor is required.
    }

    // getters i setters
    public String getTitle() {
        return getString(FIELD_TITLE);
    }

    /**
     * getString gives null when the field is absent.
     */
    public String getContent() {
        return getString(FIELD_CONTENT);
    }

    /**
     * "o" marks a report reason.
     */
    public String getType() {
        return getString(FIELD_TYPE);
    }
}
