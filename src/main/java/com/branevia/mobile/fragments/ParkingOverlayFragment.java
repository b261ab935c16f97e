/*
 * Supplies a fragment whose only work is inflating the parking overlay layout and returning it,
 * with no state or other behaviour.
 */
package com.branevia.mobile.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branevia.mobile.R;

public class ParkingOverlayFragment extends Fragment {

    //---------------------------------------------------------------------------------------------
    // Constructors
    //---------------------------------------------------------------------------------------------

    public ParkingOverlayFragment()
    {

    }

    //---------------------------------------------------------------------------------------------
    // Inflates the overlay layout.
    //---------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_parking_overlay, container, false);
    }
}
