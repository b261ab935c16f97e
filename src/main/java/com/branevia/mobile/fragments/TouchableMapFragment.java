/*
 * Wraps the map view that MapFragment creates in a TouchableWrapper and returns the wrapper as the
 * fragment's view. The listener is kept in a field so it reaches the wrapper whenever the wrapper
 * is created.
 */
package com.branevia.mobile.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapFragment;
import com.branevia.mobile.map.utils.TouchableWrapper;

/**
 * MapFragment whose map view sits inside a TouchableWrapper, so the host learns when the map is
 * touched, long-pressed and released. The listener may be set before or after the view exists.
 */
public class TouchableMapFragment extends MapFragment {

    private TouchableWrapper touchView;
    private TouchableWrapper.OnTouchListener touchListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);

        touchView = new TouchableWrapper(getActivity());
        // Passes the stored listener, which is still null if setTouchListener has not been called
        // yet.
        touchView.setTouchListener(touchListener);
        touchView.addView(mapView);

        return touchView;
    }

    public void setTouchListener(TouchableWrapper.OnTouchListener listener) {
        this.touchListener = listener;
        // Before onCreateView there is no wrapper, so until then the field alone carries the
        // listener.
        if (touchView != null) {
            touchView.setTouchListener(listener);
        }
    }
}
