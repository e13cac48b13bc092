package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps marker options, which no registry serves: the position and title
 * of a marker to add. Markers are drawn as plain dots, so the icon is not kept.
 */
public class MarkerOptions {

    private LatLng mPosition;
    private String mTitle;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
