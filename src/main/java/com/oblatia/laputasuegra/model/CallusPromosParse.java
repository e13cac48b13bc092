package com.oblatia.laputasuegra.model;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Las promociones pertenecientes al servicio CallusPromos
 */
@ParseClassName("Callus_promos")
public class CallusPromosParse extends ParseObject {
    // values
    // field names
    public static final String FIELD_NAME = "name";
    public static final String FIELD_IMAGE = "image";
    private static final String FIELD_ACTIVE = "active";
    public static final String FIELD_TEXT = "text";

    // constructor
    public CallusPromosParse() {
        // A default constructor is required.
    }

    // getters i setters
    public ParseFile getImage() {
        return getParseFile(FIELD_IMAGE);
    }

    public String getName() {
        return getString(FIELD_NAME);
    }

    public String getText() {
        return getString(FIELD_TEXT);
    }

    /**
     * Obtiene la promoción activa. Si no hay ninguna, será null
     *
     * @return La promo activa
     */
    public static CallusPromosParse getActivePromo() {
        // Runs synchronously with getFirst, so it must not be called on the UI thread.
        ParseQuery<CallusPromosParse> query = ParseQuery.getQuery(CallusPromosParse.class);
        query.whereEqualTo(FIELD_ACTIVE, true);

        CallusPromosParse promo;

        try {
            // getFirst throws when no row matches, so "no active promo" and a network failure both
            // give null. If several promos are active, whichever comes first is returned.
            promo = query.getFirst();
        } catch (ParseException e) {
            promo = null;
            e.printStackTrace();
        }

        return promo;
    }
}
