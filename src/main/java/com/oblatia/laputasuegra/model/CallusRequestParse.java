package com.oblatia.laputasuegra.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * Una llamada al servicio CallusRequest
 */
@ParseClassName("Callus_request")
public class CallusRequestParse extends ParseObject {
    // values
    // field names
    private static final String FIELD_NAME = "name";
    private static final String FIELD_EMAIL = "email";
    private static final String FIELD_PHONE = "phone";
    public static final String FIELD_WEDDING_DATE = "wedding_date";
    public static final String FIELD_HOUR = "call_hour";
    public static final String FIELD_PROMO = "promo";
    public static final String FIELD_PROMO_CODE = "promo_code";
    public static final String FIELD_USER = "user";

    // constructors
    public CallusRequestParse() {
        // A default constructor is required.
    }

    /**
     * Every field is put as given; a null promo code or promo leaves that optional field empty.
     */
    public CallusRequestParse(String name, String email, String phone, String weddingDate, String hour,
                              String promoCode, CallusPromosParse promo, ParseUser user) {
        put(FIELD_NAME, name);
        put(FIELD_EMAIL, email);
        put(FIELD_PHONE, phone);
        put(FIELD_WEDDING_DATE, weddingDate);
        put(FIELD_HOUR, hour);
        if (promoCode != null) {
            put(FIELD_PROMO_CODE, promoCode);
        }
        if (promo != null) {
            put(FIELD_PROMO, promo);
        }
        put(FIELD_USER, user);
    }
}
