package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/*
 * Stand-in for the Google Maps fragment, which needs Google Play services (Robolectric has none)
 * and which no registry serves: a plain map. It keeps one GoogleMap (camera and markers), draws
 * the markers as dots around the camera target, and turns a tap into a LatLng.
 */
public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    /**
     * The map is ready at once, so the callback runs before this returns.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(mMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap.mView = new MapView(getActivity(), mMap);
        return mMap.mView;
    }

    /**
     * A flat projection: 256 * 2^zoom pixels per 360 degrees, the camera target at the centre.
     */
    private static class MapView extends View {

        private final GoogleMap mMap;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            setBackgroundColor(Color.rgb(232, 228, 216));
            mPaint.setTextSize(24);
        }

        /**
         * Unlike Google Maps' Mercator, both axes scale alike: 256 * 4 / 360, about 2.84 pixels a
         * degree at zoom 2.
         */
        private double pixelsPerDegree() {
            return 256 * Math.pow(2, mMap.mZoom) / 360;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            double scale = pixelsPerDegree();
            for (Marker marker : mMap.mMarkers) {
                float x = (float) (getWidth() / 2 + (marker.getPosition().longitude - mMap.mTarget.longitude) * scale);
                float y = (float) (getHeight() / 2 - (marker.getPosition().latitude - mMap.mTarget.latitude) * scale);
                mPaint.setColor(Color.RED);
                canvas.drawCircle(x, y, 12, mPaint);
                if (marker.getTitle() != null) {
                    mPaint.setColor(Color.BLACK);
                    canvas.drawText(marker.getTitle(), x + 18, y + 8, mPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Drags neither pan nor zoom here, unlike Google Maps.
            if (event.getAction() == MotionEvent.ACTION_UP && mMap.mOnMapClickListener != null) {
                double scale = pixelsPerDegree();
                mMap.mOnMapClickListener.onMapClick(new LatLng(
                        mMap.mTarget.latitude - (event.getY() - getHeight() / 2) / scale,
                        mMap.mTarget.longitude + (event.getX() - getWidth() / 2) / scale));
            }
            return true;
        }
    }
}
