package com.oblatia.laputasuegra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.oblatia.laputasuegra.R;
import com.oblatia.laputasuegra.base.StandardActivity;

/**
 * Picks a point on a map. Save returns it as the extras COORDS_LAT and COORDS_LONG; back returns
 * nothing.
 */
public class SetLocationActivity extends StandardActivity implements OnMapReadyCallback {

    /**
     * Must differ from MultimediaManager's codes (101 to 105), since the callers hand every result
     * to it first.
     */
    public static final int REQUEST_SET_LOCATION = 200;
    /**
     * Both keys carry the incoming point and the returned result.
     */
    public static final String COORDS_LAT = "COORDS_LAT";
    public static final String COORDS_LONG = "COORDS_LONG";

    private GoogleMap map;
    /**
     * Null until the caller passes a point or the user taps the map. Save returns it.
     */
    private LatLng point;

    /**
     * A null point opens the map at its default view, with no marker.
     */
    public static void startActivityToEdit(Activity activity, LatLng point) {
        Intent intent = new Intent(activity, SetLocationActivity.class);
        if (point != null) {
            intent.putExtra(COORDS_LAT, point.latitude);
            intent.putExtra(COORDS_LONG, point.longitude);
        }
        activity.startActivityForResult(intent, REQUEST_SET_LOCATION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_location);
        setBackActionBar(getString(R.string.event_location_title));

        // startActivityToEdit writes both keys together, so checking the latitude is enough and
        // the 0 defaults are never used.
        if (getIntent().hasExtra(COORDS_LAT)) {
            point = new LatLng(getIntent().getDoubleExtra(COORDS_LAT, 0), getIntent().getDoubleExtra(COORDS_LONG, 0));
        }

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a chosen point there is nothing to save.
                if (point != null) {
                    Intent data = new Intent();
                    data.putExtra(COORDS_LAT, point.latitude);
                    data.putExtra(COORDS_LONG, point.longitude);
                    setResult(RESULT_OK, data);
                }
                // With no point, setResult is never called and the caller gets RESULT_CANCELED,
                // the same as after back.
                finish();
            }
        });

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // onMapReady comes later on the main thread, so by then point is already set from the
        // intent.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);
        if (point != null) {
            // Zoom 15 centres on the passed point. With no point, the map keeps its default view
            // and has no marker.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
            setMarker(point);
        }
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Each tap replaces the point, so Save returns the last one tapped.
                point = latLng;
                setMarker(latLng);
            }
        });
    }

    /**
     * Clears the map first so only the chosen point has a marker.
     */
    private void setMarker(LatLng latLng) {
        map.clear();
        map.addMarker(new MarkerOptions().position(latLng)
                .title(getString(R.string.event_location_title))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_mark)));
    }
}
