/*
 * Models a supplier as a Parse object. It holds a name, a description stored in the "sector"
 * column, contact details, an image and a map location. It also keeps a list of wedding id strings
 * that the supplier is linked to. The constructor links one wedding and marks the supplier active.
 * inAllWeddings checks for the literal "all" entry. The location accessors convert between Parse's
 * ParseGeoPoint and the Maps LatLng type. findSupplier is a blocking lookup by objectId.
 */
package com.oblatia.laputasuegra.model;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

import org.json.JSONArray;

@ParseClassName("Suppliers")
public class SuppliersParse extends ParseObject {

    private static final String FIELD_NAME = "name";
    private static final String FIELD_IMAGE = "image";
    /**
     * The description accessors read and write the "sector" column, not a column named
     * "description".
     */
    private static final String FIELD_DESCRIPTION = "sector";
    private static final String FIELD_MAIL = "mail";
    private static final String FIELD_PHONE= "phone";
    private static final String FIELD_TWITTER= "twitter";
    private static final String FIELD_FACEBOOK= "facebook";
    private static final String FIELD_INSTAGRAM = "instagram";
    private static final String FIELD_LOCATION = "location";
    public static final String FIELD_WEDDINGS = "weddings";
    public static final String FIELD_ACTIVE = "active";
    public static final String FIELD_PRIORITY = "priority";


    public SuppliersParse(){}

    /**
     * Stores the wedding's objectId string rather than a pointer, so the wedding needs an
     * objectId, meaning it has already been saved, for the link to mean anything.
     */
    public SuppliersParse (WeddingParse wedding){
        JSONArray array = new JSONArray();
        array.put(wedding.getObjectId());
        put(FIELD_WEDDINGS, array);
        put(FIELD_ACTIVE,true);
    }

    /**
     * Lazily puts an empty JSONArray when the column is missing, so the method returns an empty
     * list instead of null.
     */
    public List<String> getWeddings() {
        if (getList(FIELD_WEDDINGS)==null) {
            put(FIELD_WEDDINGS, new JSONArray());
        }

        return getList(FIELD_WEDDINGS);
    }

    /**
     * True only when the weddings list contains the literal string "all". Listed wedding ids are
     * not checked here.
     */
    public boolean inAllWeddings (){

        return getWeddings().contains("all");
    }

    //NAME
    public String getFieldName() {
        return getString(FIELD_NAME);
    }

    public void setFieldName(String text) {
        put(FIELD_NAME, text);
    }

    //DESCRIPTION
    public String getFieldDescription() {
        return getString(FIELD_DESCRIPTION);
    }

    public void setFieldDescription(String text) {
        put(FIELD_DESCRIPTION, text);
    }

    //FACEBOOK
    public String getFieldFacebook() {
        return getString(FIELD_FACEBOOK);
    }

    public void setFieldFacebook(String text) {
        put(FIELD_FACEBOOK, text);
    }

    // LOCATION
    public ParseGeoPoint getFieldLocation() {
        return getParseGeoPoint(FIELD_LOCATION);
    }

    /**
     * Returns null when no location is stored. Otherwise it copies latitude and longitude from the
     * stored point into a new LatLng.
     */
    public LatLng getFieldLocationLatLng(){

        return (getParseGeoPoint(FIELD_LOCATION)==null) ? null :
                new LatLng (getParseGeoPoint(FIELD_LOCATION).getLatitude(),
                            getParseGeoPoint(FIELD_LOCATION).getLongitude());
    }

    /**
     * location must not be null, because its fields are read directly.
     */
    public void setFieldLocation(LatLng location) {
        put(FIELD_LOCATION, new ParseGeoPoint(location.latitude, location.longitude));
    }

    //IMAGE
    public ParseFile getFieldImage() {
        return getParseFile(FIELD_IMAGE);
    }

    public void setFieldImage(ParseFile image) {
        put(FIELD_IMAGE, image);
    }

    //MAIL
    public String getFieldMail() {
        return getString(FIELD_MAIL);
    }

    public void setFieldMail(String text) {
        put(FIELD_MAIL, text);
    }

    //PHONE
    public String getFieldPhone() {
        return getString(FIELD_PHONE);
    }

    public void setFieldPhone(String text) {
        put(FIELD_PHONE, text);
    }

    //TWITTER
    public String getFieldTwitter() {
        return getString(FIELD_TWITTER);
    }

    public void setFieldTwitter(String text) {
        put(FIELD_TWITTER, text);
    }

    //INSTAGRAM
    public String getFieldInstagram() {
        return getString(FIELD_INSTAGRAM);
    }

    public void setFieldInstagram(String text) {
        put(FIELD_INSTAGRAM, text);
    }

    /**
     * Blocking lookup. Returns null if no supplier matches or the query fails.
     */
    public static SuppliersParse findSupplier (String supplierId){

        ParseQuery<SuppliersParse> query = ParseQuery.getQuery(SuppliersParse.class);
        query.whereEqualTo("objectId", supplierId);

        SuppliersParse suppliersParse = null;

        try {
            suppliersParse = query.getFirst();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return suppliersParse;
    }

}
