package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps marker, which no registry serves: a marker on the plain map, with
 * its position and title.
 */
public class Marker {

    private final LatLng mPosition;
    private final String mTitle;

    public Marker(LatLng position, String title) {
        mPosition = position;
        mTitle = title;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }
}
