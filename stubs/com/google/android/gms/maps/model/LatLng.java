package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps point, which no registry serves: a latitude and a longitude in
 * degrees.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Kept as given, unlike Google Maps, which clamps latitude to ±90 and wraps longitude into
        // [-180, 180).
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
