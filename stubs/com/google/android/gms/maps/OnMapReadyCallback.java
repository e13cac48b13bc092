package com.google.android.gms.maps;

/*
 * Stand-in for the Google Maps ready callback, which no registry serves (see MapFragment).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
