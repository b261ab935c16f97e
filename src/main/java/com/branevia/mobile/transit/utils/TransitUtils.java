/*
 * Maps a transit type string to a drawable id, choosing between two bus images by a flag.
 */
package com.branevia.mobile.transit.utils;

import com.branevia.mobile.R;

public class TransitUtils {

    public static int getTransitImageForType(String type, boolean whiteImage) {
        int transitImageId = R.drawable.transit_bus_dark;
        // A switch on a String throws NullPointerException for a null type.
        switch (type) {
            case "BUS":
                // A true flag picks transit_bus_dark. Unknown types keep transit_bus_dark whatever
                // the flag is, and TRAIN and SUBWAY share transit_train.
                transitImageId = whiteImage ? R.drawable.transit_bus_dark : R.drawable.transit_bus;
                break;
            case "TRAIN":
                transitImageId = R.drawable.transit_train;
                break;
            case "SUBWAY":
                transitImageId = R.drawable.transit_train;
                break;
            default:
                break;
        }
        return transitImageId;
    }
}
