package com.oblatia.laputasuegra.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Representa toda la información relacionado con una solicitud de contacto a la plataforma
 */
@ParseClassName("Contact")
public class ContactParse extends ParseObject {
    // values
    // field names
    public static final String FIELD_PENDING = "pending";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_REASON = "reason";
    public static final String FIELD_USER = "user";

    // constructors
    public ContactParse() {
        // A default constructor is required.
    }

    public ContactParse(String description, String reason, ParseUser user) {
        // New contact requests always start pending.
        put(FIELD_PENDING, true);
        put(FIELD_DESCRIPTION, description);
        put(FIELD_REASON, reason);
        put(FIELD_USER, user);
    }
}
