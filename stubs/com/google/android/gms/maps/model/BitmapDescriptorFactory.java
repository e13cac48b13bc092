package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps marker icon factory, which no registry serves (see
 * BitmapDescriptor).
 */
public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        // The resourceId is ignored here, unlike Google Maps, which loads that image as the icon.
        return new BitmapDescriptor();
    }
}
