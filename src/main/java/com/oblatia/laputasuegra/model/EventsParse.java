/*
 * Maps the Parse class Events: one event of a wedding, with a name, address, date, phone, image
 * and location. The wedding constructor links the event to its wedding and marks it active, while
 * Parse needs the empty constructor to build instances from query results. Location is stored as a
 * ParseGeoPoint and converted to and from the Maps LatLng type. findEvent loads one event by id
 * with a blocking query.
 */
package com.oblatia.laputasuegra.model;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

/**
 * Representa un evento perteneciente a una boda
 */
@ParseClassName("Events")
public class EventsParse extends ParseObject {
    // values
    // field names
    private static final String FIELD_NAME = "name";
    private static final String FIELD_ADDRESS = "address";
    private static final String FIELD_LOCATION = "location";
    public static final String FIELD_DATE = "fecha";
    private static final String FIELD_PHONE = "phone";
    private static final String FIELD_IMAGE1 = "image1";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_WEDDING = "wedding";


    // constructors
    public EventsParse() {
        // A default constructor is required.
    }

    /**
     * New events start active. The wedding pointer is set here, but nothing is saved.
     */
    public EventsParse(WeddingParse item) {
        put(FIELD_WEDDING, item);
        put(FIELD_ACTIVE, true);
    }

    // getters i setters
    public String getFieldAddress() {
        return getString(FIELD_ADDRESS);
    }

    public void setFieldAddress(String item) {
        put(FIELD_ADDRESS, item);
    }

    public Date getFieldDate() {
        return getDate(FIELD_DATE);
    }

    public void setFieldDate(Date item) {
        put(FIELD_DATE, item);
    }

    public ParseFile getFieldImage1() {
        return getParseFile(FIELD_IMAGE1);
    }

    public void setFieldImage1(ParseFile item) {
        put(FIELD_IMAGE1, item);
    }

    public ParseGeoPoint getFieldLocation() {
        return getParseGeoPoint(FIELD_LOCATION);
    }

    /**
     * Returns null when no point is stored; otherwise it copies the point's latitude and longitude
     * into a new LatLng.
     */
    public LatLng getFieldLocationLatLng() {
        return getParseGeoPoint(FIELD_LOCATION) == null ? null :
                new LatLng(getParseGeoPoint(FIELD_LOCATION).getLatitude(), getParseGeoPoint(FIELD_LOCATION).getLongitude());
    }

    /**
     * item must not be null, because its fields are read directly. Each call stores a new
     * ParseGeoPoint.
     */
    public void setFieldLocation(LatLng item) {
        put(FIELD_LOCATION, new ParseGeoPoint(item.latitude, item.longitude));
    }

    public String getFieldName() {
        return getString(FIELD_NAME);
    }

    public void setFieldName(String item) {
        put(FIELD_NAME, item);
    }

    public String getFieldPhone() {
        return getString(FIELD_PHONE);
    }

    public void setFieldPhone(String item) {
        put(FIELD_PHONE, item);
    }

    /**
     * Obtiene un evento en concreto
     */
    public static EventsParse findEvent(String eventsId) {
        ParseQuery<EventsParse> query = ParseQuery.getQuery(EventsParse.class);
        query.whereEqualTo("objectId", eventsId);
        EventsParse event = null;
        // getFirst blocks the calling thread until the server answers. It throws a ParseException
        // when no event has that id, so a missing event and a network failure both end here, with
        // the stack trace printed and null returned.
        try {
            event = query.getFirst();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return event;
    }


}
