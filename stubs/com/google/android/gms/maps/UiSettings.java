package com.google.android.gms.maps;

/*
 * Stand-in for the Google Maps UI settings, which no registry serves (see MapFragment). The plain
 * map neither scrolls nor shows zoom controls, so these settings change nothing.
 */
public class UiSettings {

    /**
     * Both setters do nothing here, unlike Google Maps, where they switch map dragging and the
     * zoom buttons.
     */
    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
