/*
 * Builds tinted map marker icons with an optional white circle behind them, maps route and vehicle
 * type strings to drawable ids, and parses hex colour strings into ARGB integers.
 */
package com.branevia.mobile.transit.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;

import org.json.JSONObject;

public class TransitMapUtils {
    private static String TAG = "TransitMapUtils";

    /**
     * Radius in pixels of the white background circle.
     */
    private static int MARKER_SIZE = 36;
    /**
     * Extra pixels added to the marker bitmap's width and height when a circle is drawn, half on
     * each side.
     */
    private static int OFFSET_SIZE = 16;

    /**
     * Returns null when the resource cannot be decoded. Otherwise the icon is drawn with an
     * SRC_ATOP colour filter, which keeps its alpha shape and replaces its colour with pColor.
     */
    private static BitmapDescriptor getColoredMarker(int pIcon, int pColor, boolean addCircle) {

        Resources resources = TransitApplication.getCustomAppContext().getResources();
        Bitmap icon = BitmapFactory.decodeResource(resources, pIcon);

        if (icon == null) {
            return null;
        }

        int offset = (addCircle) ? OFFSET_SIZE : 0;

        // With a circle, a 48x48 icon gives a 64x64 bitmap, and the icon is drawn at (8, 8) so it
        // sits centred.
        Bitmap finalMarker = Bitmap.createBitmap(
                icon.getWidth() + offset,
                icon.getHeight() + offset,
                icon.getConfig()
        );

        Canvas canvas = new Canvas(finalMarker);

        if (addCircle) {
            addBackground(canvas);
        }

        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(pColor, PorterDuff.Mode.SRC_ATOP);

        paint.setColorFilter(filter);
        paint.setAntiAlias(true);

        // Draw at an appropriate position
        canvas.drawBitmap(icon, offset / 2.0f, offset / 2.0f, paint);

        return BitmapDescriptorFactory.fromBitmap(finalMarker);
    }

    private static void addBackground(Canvas canvas) {
        Paint backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setShadowLayer(5.0f, 5.0f, 5.0f, Color.BLACK);
        // The centre is fixed at (44, 44) with radius 36, whatever the icon's size, and the shadow
        // is offset by 5 pixels in x and y.
        canvas.drawCircle(MARKER_SIZE + OFFSET_SIZE/2, MARKER_SIZE + OFFSET_SIZE/2, MARKER_SIZE, backgroundPaint);
    }

    /**
     * Returns 0 when the mode is not WALKING and vehicle_type is null. WALKING wins whatever the
     * vehicle type is, and equals on the literal also handles a null route_mode.
     */
    public static int getVehicleIcon24(String route_mode, String vehicle_type) {
        int id = 0;

        if ("WALKING".equals(route_mode))
            id = R.drawable.ic_directions_walk_24px;
        else if (vehicle_type != null) {
            // Type of vehicle
            switch (vehicle_type) {
                case "RAIL":
                    id = 0;
                    break;
                case "METRO_RAIL":
                    id = 1;
                    break;
                case "SUBWAY":
                    id = 2;
                    break;
                case "TRAM":
                    id = 3;
                    break;
                case "MONORAIL":
                    id = 4;
                    break;
                case "HEAVY_RAIL":
                    id = 5;
                    break;
                case "COMMUTER_TRAIN":
                    id = 6;
                    break;
                case "HIGH_SPEED_TRAIN":
                    id = 7;
                    break;
                case "BUS":
                    id = 8;
                    break;
                case "INTERCITY_BUS":
                    id = 9;
                    break;
                case "TROLLEYBUS":
                    id = 10;
                    break;
                case "SHARE_TAXI":
                    id = 11;
                    break;
                case "FERRY":
                    id = 12;
                    break;
                case "CABLE_CAR":
                    id = 13;
                    break;
                case "GONDOLA_LIFT":
                    id = 14;
                    break;
                case "FUNICULAR":
                    id = 15;
                    break;
                case "OTHER":
                    id = 16;
                    break;
                default:
                    // An unknown type becomes -1, which the second switch turns into the bus icon.
                    id = -1;
                    break;
            }

            // Now reverse map
            switch (id) {
                case 0:
                case 1:
                case 2:
                case 3:
                    id = R.drawable.ic_directions_subway_24px;
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    id = R.drawable.ic_directions_train_24px;
                    break;
                case 8:
                case 9:
                case 10:
                    id = R.drawable.ic_directions_bus_24px;
                    break;
                case 11:
                    id = R.drawable.ic_local_taxi_24px;
                    break;
                case 12:
                    id = R.drawable.ic_directions_ferry_24px;
                    break;
                // Also catches CABLE_CAR, GONDOLA_LIFT, FUNICULAR and OTHER (13 to 16), so those
                // show the bus icon as well.
                default:
                    id = R.drawable.ic_directions_bus_24px;
                    break;
            }

        }

        return id;
    }

    /**
     * A null or non-hex input throws inside the try and returns pDefault.
     */
    public static int getIntColorFromHex(String pHex, int pDefault) {
        // Convert to integer
        int colour = pDefault;
        try {
            // The leading "#" is optional.
            pHex = (pHex.startsWith("#")) ? pHex.substring(1) : pHex;
            // Six digits get an opaque FF alpha; other lengths are parsed as they stand. "#336699"
            // becomes 0xFF336699, which the int cast turns into -13408615 while keeping the ARGB
            // bits, and "ABC" gives 0x00000ABC with zero alpha.
            colour =
                    (int) Long.parseLong((pHex.length() == 6) ? "FF" + pHex : pHex,
                            16);

        } catch (Exception e) {
            colour = pDefault;

        }

        // Final colour
        return colour;
    }

    public static String getTextValueFromJsonObject(JSONObject pObj) {
        // optString returns an empty string when "text" is missing; a null object throws.
        return pObj.optString("text");
    }
}
