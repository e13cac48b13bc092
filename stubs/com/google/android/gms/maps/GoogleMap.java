package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Google Maps map object, which no registry serves (see MapFragment): keeps the
 * camera, the markers and the tap listener, and redraws the fragment's view when they change.
 */
public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final UiSettings mUiSettings = new UiSettings();
    final List<Marker> mMarkers = new ArrayList<Marker>();
    LatLng mTarget = new LatLng(0, 0);
    float mZoom = 2;
    OnMapClickListener mOnMapClickListener;
    View mView;

    public void clear() {
        mMarkers.clear();
        redraw();
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        mTarget = update.mTarget;
        mZoom = update.mZoom;
        redraw();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    /**
     * Called with the point under a tap on the map's view; null stops the calls.
     */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    private void redraw() {
        if (mView != null) {
            mView.invalidate();
        }
    }
}
