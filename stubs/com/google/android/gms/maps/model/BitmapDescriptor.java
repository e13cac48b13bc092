package com.google.android.gms.maps.model;

/*
 * Stand-in for the Google Maps marker icon, which no registry serves: the plain map draws markers
 * as dots, so an icon carries nothing.
 */
public class BitmapDescriptor {
}
