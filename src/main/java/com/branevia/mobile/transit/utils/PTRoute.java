package com.branevia.mobile.transit.utils;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.utils.PLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTRoute {

    /**
     * PTStep stores the response's vehicle "type" string as given, and nothing in this class
     * compares it against these constants.
     */
    public static final String VEHICLE_TYPE_RAIL = "RAIL";
    public static final String VEHICLE_TYPE_METRO_RAIL = "METRO_RAIL";
    public static final String VEHICLE_TYPE_SUBWAY = "SUBWAY";
    public static final String VEHICLE_TYPE_TRAM = "TRAM";
    public static final String VEHICLE_TYPE_MONORAIL = "MONORAIL";
    public static final String VEHICLE_TYPE_HEAVY_RAIL = "HEAVY_RAIL";
    public static final String VEHICLE_TYPE_COMMUTER_TRAIN = "COMMUTER_TRAIN";
    public static final String VEHICLE_TYPE_HIGH_SPEED_TRAIN = "HIGH_SPEED_TRAIN";
    public static final String VEHICLE_TYPE_BUS = "BUS";
    public static final String VEHICLE_TYPE_INTERCITY_BUS = "INTERCITY_BUS";
    public static final String VEHICLE_TYPE_TROLLEYBUS = "TROLLEYBUS";
    public static final String VEHICLE_TYPE_SHARE_TAXI = "SHARE_TAXI";
    public static final String VEHICLE_TYPE_FERRY = "FERRY";
    public static final String VEHICLE_TYPE_CABLE_CAR = "CABLE_CAR";
    public static final String VEHICLE_TYPE_GONDOLA_LIFT = "GONDOLA_LIFT";
    public static final String VEHICLE_TYPE_FUNICULAR = "FUNICULAR";
    public static final String VEHICLE_TYPE_OTHER = "OTHER";

    /**
     * Compared with the "status" value of the "gtfs_routes" object, both in the constructor and in
     * setGtfsStatusOk(String).
     */
    public static final int STATUS_SUCCESS = 200;
    /**
     * Passed as the fallback argument to TransitMapUtils.getIntColorFromHex when a line's "color"
     * is converted; TRANSIT_TEXT_COLOR plays the same part for "text_color".
     */
    public static final int TRANSIT_ROUTE_COLOR = 0xFF6688FF;
    public static final int TRANSIT_TEXT_COLOR = 0xFFFFFFFF;

    public static final String TRAVEL_MODE_WALKING = "WALKING";

    /**
     * The bounds corners stay 0.0 when the response has no "bounds" object. They become NaN when a
     * corner object is present but lacks "lat" or "lng", because optDouble without a default
     * returns NaN.
     */
    private double swLatitude;
    private double swLongitude;
    private double neLatitude;
    private double neLongitude;
    private String copyrights;
    private boolean gtfsStatusOk;
    private ArrayList<PTLeg> legs = new ArrayList<>();
    /**
     * The route-wide path built from the top-level "points_decoded"; each step keeps its own
     * separate point list.
     */
    private ArrayList<LatLng> points = new ArrayList<>();

    /**
     * Map objects for callers to fill and read. Nothing in this class adds to polylines or
     * markers, so both start empty.
     */
    private ArrayList<Polyline> polylines = new ArrayList<>();
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * Filled only when the GTFS status equals STATUS_SUCCESS; otherwise it stays empty and
     * getGtfsRoutesJson yields "[]".
     */
    private ArrayList<GtfsRoute> gtfsRoutes = new ArrayList<>();

    public PTRoute(JSONObject jsonObject) throws JSONException {
        // Bounds
        JSONObject jsonBounds = jsonObject.optJSONObject("bounds");
        if (jsonBounds != null) {
            JSONObject neBounds = jsonBounds.optJSONObject("northeast");
            if (neBounds != null) {
                setNeLatitude(neBounds.optDouble("lat"));
                setNeLongitude(neBounds.optDouble("lng"));
            }
            JSONObject swBounds = jsonBounds.optJSONObject("southwest");
            if (swBounds != null) {
                setSwLatitude(swBounds.optDouble("lat"));
                setSwLongitude(swBounds.optDouble("lng"));
            }
        }

        // Copyrights
        setCopyrights(jsonObject.optString("copyrights"));

        // Legs
        JSONArray jsonLegs = jsonObject.optJSONArray("legs");
        if (jsonLegs != null && jsonLegs.length() > 0) {
            for (int i = 0; i < jsonLegs.length(); i++) {
                // PTLeg is a non-static inner class, so it is created here with this route as its
                // enclosing instance.
                PTLeg leg = new PTLeg((JSONObject) jsonLegs.get(i));
                legs.add(leg);
            }
        }

        // decoded points
        JSONArray jsonPoints = jsonObject.optJSONArray("points_decoded");
        if (jsonPoints != null && jsonPoints.length() > 0) {
            for (int i = 0; i < jsonPoints.length(); i++) {
                double latitude = ((JSONObject) jsonPoints.get(i)).optDouble("latitude", 0);
                double longitude = ((JSONObject) jsonPoints.get(i)).optDouble("longitude", 0);
                // A point is left out when either coordinate is 0, and that includes entries
                // missing a key because of the 0 default; for example {latitude: 52.1} with no
                // longitude is skipped.
                if (latitude != 0 && longitude != 0) {
                    LatLng latLng = new LatLng(latitude, longitude);
                    points.add(latLng);
                }
            }
        }

        // Set the gtfs status
        JSONObject gtfsRouteList = jsonObject.optJSONObject("gtfs_routes");
        // A missing "gtfs_routes" object, or a status that is not a number, counts as not 200.
        setGtfsStatusOk(gtfsRouteList != null && gtfsRouteList.optInt("status") == STATUS_SUCCESS);
        // gtfsRouteList cannot be null here, because the status check above already requires it.
        if (gtfsStatusOk) {
            JSONArray jsonGtfsRoutes = gtfsRouteList.optJSONArray("data");
            // The "data" array may be missing even when the status is 200, and then gtfsRoutes
            // stays empty.
            if (jsonGtfsRoutes != null && jsonGtfsRoutes.length() > 0) {
                for (int i = 0; i < jsonGtfsRoutes.length(); i++) {
                    GtfsRoute gtfsRoute = new GtfsRoute((JSONObject) jsonGtfsRoutes.get(i));
                    gtfsRoutes.add(gtfsRoute);
                }
            }
        }
    }

    public double getSwLatitude() {
        return swLatitude;
    }

    public void setSwLatitude(double swLatitude) {
        this.swLatitude = swLatitude;
    }

    public double getSwLongitude() {
        return swLongitude;
    }

    public void setSwLongitude(double swLongitude) {
        this.swLongitude = swLongitude;
    }

    public double getNeLatitude() {
        return neLatitude;
    }

    public void setNeLatitude(double neLatitude) {
        this.neLatitude = neLatitude;
    }

    public double getNeLongitude() {
        return neLongitude;
    }

    public void setNeLongitude(double neLongitude) {
        this.neLongitude = neLongitude;
    }

    public String getCopyrights() {
        return copyrights;
    }

    public void setCopyrights(String copyrights) {
        this.copyrights = copyrights;
    }

    public boolean isGtfsStatusOk() {
        return gtfsStatusOk;
    }

    public void setGtfsStatusOk(boolean gtfsStatusOk) {
        this.gtfsStatusOk = gtfsStatusOk;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-numeric text. For example,
     * "200" sets the flag true and "404" sets it false.
     */
    public void setGtfsStatusOk(String gtfsStatus) {
        int gtfsStatusInt = Integer.parseInt(gtfsStatus);
        if (gtfsStatusInt == STATUS_SUCCESS) {
            this.setGtfsStatusOk(true);
        } else {
            this.setGtfsStatusOk(false);
        }
    }

    public ArrayList<PTLeg> getLegs() {
        return legs;
    }

    public void setLegs(ArrayList<PTLeg> legs) {
        this.legs = legs;
    }

    public ArrayList<LatLng> getPoints() {
        return points;
    }

    public void setPoints(ArrayList<LatLng> points) {
        this.points = points;
    }

    public ArrayList<Polyline> getPolylines() {
        return polylines;
    }

    public void setPolylines(ArrayList<Polyline> polylines) {
        this.polylines = polylines;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }

    public ArrayList<GtfsRoute> getGtfsRoutes() {
        return this.gtfsRoutes;
    }

    public void setGtfsRoutes(ArrayList<GtfsRoute> gtfsRoutes) {
        this.gtfsRoutes = gtfsRoutes;
    }

    /**
     * Builds the array text by hand from each route's three ids. For one route with ids r1, d1 and
     * a1, the result is [{"route_id":"r1","departure_id":"d1","arrival_id":"a1"}]. Each object is
     * written with a trailing comma, and the last comma is cut off before the closing bracket.
     */
    public String getGtfsRoutesJson() {
        String outJson = "[";
        // Without this guard, the substring would remove the opening bracket when the list is
        // empty; with it, an empty list gives "[]".
        if(this.gtfsRoutes.size() > 0) {
            for(GtfsRoute gtfsRoute : this.gtfsRoutes) {
                outJson += "{";
                outJson += "\"route_id\":\"" + gtfsRoute.getRouteId() + "\",";
                outJson += "\"departure_id\":\"" + gtfsRoute.getDepartureId() + "\",";
                outJson += "\"arrival_id\":\"" + gtfsRoute.getArrivalId() + "\"";
                outJson += "},";
            }
            // Remove last comma ",".
            outJson = outJson.substring(0, (outJson.length() - 1));
        }
        outJson += "]";

        return outJson;
    }

    /**
     * One leg of the route: departure and arrival times and addresses as display text, start and
     * end coordinates, and the steps parsed from "steps".
     */
    public class PTLeg {
        private String arrivalTime;
        private String departureTime;

        private double startLatitude;
        private double startLongitude;
        private double endLatitude;
        private double endLongitude;
        private String startAddress;
        private String endAddress;

        private ArrayList<PTStep> steps = new ArrayList<>();

        /**
         * Time fields stay null when their objects are absent, while addresses become empty
         * strings through optString. Coordinates follow the same 0.0 or NaN pattern as the route
         * bounds.
         */
        public PTLeg(JSONObject jsonObject) throws JSONException {

            // Arrival Time
            JSONObject arrivalTimeObject = jsonObject.optJSONObject("arrival_time");
            // Only the "text" field of the time object is read and stored.
            if (arrivalTimeObject != null) {
                setArrivalTime(arrivalTimeObject.optString("text"));
            }

            // Departure Time
            JSONObject departureTimeObject = jsonObject.optJSONObject("departure_time");
            if (departureTimeObject != null) {
                setDepartureTime(departureTimeObject.optString("text"));
            }

            // Start Location
            JSONObject startLocationObject = jsonObject.optJSONObject("start_location");
            if (startLocationObject != null) {
                setStartLatitude(startLocationObject.optDouble("lat"));
                setStartLongitude(startLocationObject.optDouble("lng"));
            }

            // End Location
            JSONObject endLocationObject = jsonObject.optJSONObject("end_location");
            if (endLocationObject != null) {
                setEndLatitude(endLocationObject.optDouble("lat"));
                setEndLongitude(endLocationObject.optDouble("lng"));
            }

            // Start Address
            setStartAddress(jsonObject.optString("start_address"));

            // End Address
            setEndAddress(jsonObject.optString("end_address"));

            // Steps
            JSONArray jsonSteps = jsonObject.optJSONArray("steps");
            // A missing or empty "steps" array leaves this leg with no steps.
            if (jsonSteps != null && jsonSteps.length() > 0) {
                for (int i = 0; i < jsonSteps.length(); i++) {
                    // PTStep is an inner class of PTLeg, so each step is tied to this leg
                    // instance.
                    PTStep step = new PTStep((JSONObject) jsonSteps.get(i));
                    steps.add(step);
                }
            }
        }

        public String getArrivalTime() {
            return arrivalTime;
        }

        public void setArrivalTime(String arrivalTime) {
            this.arrivalTime = arrivalTime;
        }

        public String getDepartureTime() {
            return departureTime;
        }

        public void setDepartureTime(String departureTime) {
            this.departureTime = departureTime;
        }

        public ArrayList<PTStep> getSteps() {
            return steps;
        }

        public void setSteps(ArrayList<PTStep> steps) {
            this.steps = steps;
        }

        public double getStartLatitude() {
            return startLatitude;
        }

        public void setStartLatitude(double startLatitude) {
            this.startLatitude = startLatitude;
        }

        public double getStartLongitude() {
            return startLongitude;
        }

        public void setStartLongitude(double startLongitude) {
            this.startLongitude = startLongitude;
        }

        public double getEndLatitude() {
            return endLatitude;
        }

        public void setEndLatitude(double endLatitude) {
            this.endLatitude = endLatitude;
        }

        public double getEndLongitude() {
            return endLongitude;
        }

        public void setEndLongitude(double endLongitude) {
            this.endLongitude = endLongitude;
        }

        public String getStartAddress() {
            return startAddress;
        }

        public void setStartAddress(String startAddress) {
            this.startAddress = startAddress;
        }

        public String getEndAddress() {
            return endAddress;
        }

        public void setEndAddress(String endAddress) {
            this.endAddress = endAddress;
        }

        /**
         * A sub-step of a PTStep, read from that step's own "steps" array. It carries distance,
         * duration, instructions, travel mode and points, but no transit line details.
         */
        public class PTInnerStep {

            private String distance;
            private String duration;
            private String htmlInstructions;
            private String travelMode;

            private ArrayList<LatLng> points = new ArrayList<>();

            public PTInnerStep(JSONObject jsonObject) throws JSONException {

                // Distance
                setDistance(TransitMapUtils.getTextValueFromJsonObject(jsonObject.optJSONObject("distance")));

                // Duration
                setDuration(TransitMapUtils.getTextValueFromJsonObject(jsonObject.optJSONObject("duration")));

                // Html Instructions
                setHtmlInstructions(jsonObject.optString("html_instructions"));

                // Travel Mode
                setTravelMode(jsonObject.optString("travel_mode"));

                // Points
                JSONArray jsonPoints = jsonObject.optJSONArray("points_decoded");
                if (jsonPoints != null && jsonPoints.length() > 0) {
                    for (int i = 0; i < jsonPoints.length(); i++) {
                        double latitude = ((JSONObject) jsonPoints.get(i)).optDouble("latitude", 0);
                        double longitude = ((JSONObject) jsonPoints.get(i)).optDouble("longitude", 0);
                        // Uses the same zero filter as the route path, so entries with a 0 or
                        // missing coordinate are dropped.
                        if (latitude != 0 && longitude != 0) {
                            LatLng latLng = new LatLng(latitude, longitude);
                            points.add(latLng);
                        }
                    }
                }
            }

            public String getDistance() {
                return distance;
            }

            public void setDistance(String distance) {
                this.distance = distance;
            }

            public String getDuration() {
                return duration;
            }

            public void setDuration(String duration) {
                this.duration = duration;
            }

            public String getHtmlInstructions() {
                return htmlInstructions;
            }

            public void setHtmlInstructions(String htmlInstructions) {
                this.htmlInstructions = htmlInstructions;
            }

            public String getTravelMode() {
                return travelMode;
            }

            public void setTravelMode(String travelMode) {
                this.travelMode = travelMode;
            }

            public ArrayList<LatLng> getPoints() {
                return points;
            }

            public void setPoints(ArrayList<LatLng> points) {
                this.points = points;
            }
        }

        /**
         * One step of a leg. Besides the text fields it shares with PTInnerStep, it holds transit
         * details: stops, times, line names, colors, vehicle type and stop count, plus its inner
         * steps.
         */
        public class PTStep {
            private String distance;
            private String duration;
            private String htmlInstructions;
            private String travelMode;

            private String departureTime;
            private String departureStop;
            private String arrivalTime;
            private String arrivalStop;
            private String lineName;
            private String lineShortName;
            private String lineHexColor;
            private int lineColor;
            private String lineTextHexColor;
            private int lineTextColor;
            private String vehicleType;
            private int numStops;

            /**
             * The path of this step alone, filled from its own "points_decoded".
             */
            private ArrayList<LatLng> points = new ArrayList<>();

            private ArrayList<PTInnerStep> steps = new ArrayList<>();

            /**
             * Transit details are read before the points and inner steps. A step without
             * "transit_details" keeps null stop, time and line fields, 0 for both color ints and 0
             * stops.
             */
            public PTStep(JSONObject jsonObject) throws JSONException {

                // Distance
                setDistance(TransitMapUtils.getTextValueFromJsonObject(jsonObject.optJSONObject("distance")));

                // Duration
                setDuration(TransitMapUtils.getTextValueFromJsonObject(jsonObject.optJSONObject("duration")));

                // Html Instructions
                setHtmlInstructions(jsonObject.optString("html_instructions"));

                // Travel Mode
                setTravelMode(jsonObject.optString("travel_mode"));

                // Transit Details
                setTransitDetails(jsonObject);

                // Points
                JSONArray jsonPoints = jsonObject.optJSONArray("points_decoded");
                if (jsonPoints != null && jsonPoints.length() > 0) {
                    for (int i = 0; i < jsonPoints.length(); i++) {
                        double latitude = ((JSONObject) jsonPoints.get(i)).optDouble("latitude", 0);
                        double longitude = ((JSONObject) jsonPoints.get(i)).optDouble("longitude", 0);
                        if (latitude != 0 && longitude != 0) {
                            LatLng latLng = new LatLng(latitude, longitude);
                            points.add(latLng);
                        }
                    }
                }

                // Steps
                JSONArray jsonSteps = jsonObject.optJSONArray("steps");
                // Inner steps come from this step's own "steps" key. PTInnerStep does not read a
                // deeper "steps" array, so nesting stops at one level.
                if (jsonSteps != null && jsonSteps.length() > 0) {
                    for (int i = 0; i < jsonSteps.length(); i++) {
                        PTInnerStep step = new PTInnerStep((JSONObject) jsonSteps.get(i));
                        steps.add(step);
                    }
                }
            }

            /**
             * Inside PTStep, the calls to setDepartureTime and setArrivalTime resolve to PTStep's
             * own setters, not PTLeg's, because Java picks the innermost class that declares a
             * method of that name. The leg's times are left untouched here.
             */
            private void setTransitDetails(JSONObject jsonObject) {
                JSONObject transitDetails = jsonObject.optJSONObject("transit_details");
                if (transitDetails != null) {
                    // Departure Stop
                    JSONObject transitDepartureStop = transitDetails.optJSONObject("departure_stop");
                    if (transitDepartureStop != null) {
                        setDepartureStop(transitDepartureStop.optString("text"));
                    }
                    // Departure Time
                    JSONObject transitDepartureTime = transitDetails.optJSONObject("departure_time");
                    if (transitDepartureTime != null) {
                        setDepartureTime(transitDepartureTime.optString("text"));
                    }
                    // Arrival Stop
                    JSONObject transitArrivalStop = transitDetails.optJSONObject("arrival_stop");
                    if (transitArrivalStop != null) {
                        setArrivalStop(transitArrivalStop.optString("text"));
                    }
                    // Arrival Time
                    JSONObject transitArrivalTime = transitDetails.optJSONObject("arrival_time");
                    if (transitArrivalTime != null) {
                        setArrivalTime(transitArrivalTime.optString("text"));
                    }

                    // Line
                    JSONObject transitLine = transitDetails.optJSONObject("line");
                    if (transitLine != null) {
                        // Line Color
                        setLineHexColor(transitLine.optString("color"));
                        // The order matters here: lineHexColor must be set first because the
                        // conversion reads that field. The same holds for lineTextHexColor and the
                        // text color below.
                        setLineColor(TransitMapUtils.getIntColorFromHex(lineHexColor, TRANSIT_ROUTE_COLOR));
                        // Line Text Color
                        setLineTextHexColor(transitLine.optString("text_color"));
                        setLineTextColor(TransitMapUtils.getIntColorFromHex(lineTextHexColor, TRANSIT_TEXT_COLOR));
                        // Line Name
                        setLineName(transitLine.optString("name"));
                        // Line Short Name
                        setLineShortName(transitLine.optString("short_name"));
                        // optString gives "" when "short_name" is absent, and the fallback then
                        // uses the first character of the line name; for example, "Blue Line"
                        // gives "B". lineName is set just above, so it already holds the response
                        // value here.
                        if("".equals(lineShortName)) {
                            setLineShortName(lineName.substring(0, 1));
                        }
                        // Vehicle Type
                        JSONObject transitLineVehicleType = transitLine.optJSONObject("vehicle");
                        if (transitLineVehicleType != null) {
                            // Stored as given; getLineLabelView passes it, together with
                            // travelMode, to pick the icon.
                            setVehicleType(transitLineVehicleType.optString("type"));
                        }
                    }

                    // Number of Stops
                    setNumStops(transitDetails.optInt("num_stops", 0));
                }
            }

            /**
             * Builds a label with the vehicle icon on the left and the short name to its right,
             * colored with the parsed line colors. The views are created with the application
             * context from TransitApplication. If any step throws, the error is logged and null is
             * returned, so callers must check for null.
             */
            public RelativeLayout getLineLabelView() { // Creates the line label view for this step

                RelativeLayout rlOut = null;

                try {
                    // Row parameters
                    RelativeLayout.LayoutParams rlRowOutLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    rlOut = new RelativeLayout(TransitApplication.getCustomAppContext());
                    rlOut.setLayoutParams(rlRowOutLp);
                    rlOut.setVerticalGravity(Gravity.CENTER_VERTICAL);
                    rlOut.setHorizontalGravity(Gravity.LEFT);
                    rlOut.setBackgroundResource(R.drawable.transit_step_label);

                    // Line Transportation Icon
                    ImageView ivTransportation = new ImageView(TransitApplication.getCustomAppContext());
                    // The generated id lets the RIGHT_OF rule below refer to this icon.
                    ivTransportation.setId(View.generateViewId());
                    ivTransportation.setImageResource(TransitMapUtils.getVehicleIcon24(travelMode, vehicleType));

                    // Line Short Name
                    TextView tvShortName = new TextView(TransitApplication.getCustomAppContext());
                    // lineColor and lineTextColor are still 0 when the step had no "line" object,
                    // and 0 as an Android color int is fully transparent.
                    tvShortName.setBackgroundColor(lineColor);
                    tvShortName.setTextColor(lineTextColor);
                    tvShortName.setText(lineShortName);
                    RelativeLayout.LayoutParams nameLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    nameLp.addRule(RelativeLayout.RIGHT_OF, ivTransportation.getId());
                    nameLp.addRule(RelativeLayout.CENTER_VERTICAL);

                    // Adding labels to views
                    rlOut.addView(ivTransportation);
                    rlOut.addView(tvShortName, nameLp);

                } catch (Exception e) {
                    // e.getMessage() can be null, and string concatenation then logs the word
                    // "null".
                    PLog.e("Exception building Line Label View. " + e.getMessage());
                    rlOut = null;
                }

                return rlOut;
            }

            public String getDistance() {
                return distance;
            }

            public void setDistance(String distance) {
                this.distance = distance;
            }

            public String getDuration() {
                return duration;
            }

            public void setDuration(String duration) {
                this.duration = duration;
            }

            public String getHtmlInstructions() {
                return htmlInstructions;
            }

            public void setHtmlInstructions(String htmlInstructions) {
                this.htmlInstructions = htmlInstructions;
            }

            public String getTravelMode() {
                return travelMode;
            }

            public void setTravelMode(String travelMode) {
                this.travelMode = travelMode;
            }

            public String getDepartureTime() {
                return departureTime;
            }

            public void setDepartureTime(String departureTime) {
                this.departureTime = departureTime;
            }

            public String getDepartureStop() {
                return departureStop;
            }

            public void setDepartureStop(String departureStop) {
                this.departureStop = departureStop;
            }

            public String getArrivalTime() {
                return arrivalTime;
            }

            public void setArrivalTime(String arrivalTime) {
                this.arrivalTime = arrivalTime;
            }

            public String getArrivalStop() {
                return arrivalStop;
            }

            public void setArrivalStop(String arrivalStop) {
                this.arrivalStop = arrivalStop;
            }

            public String getLineName() {
                return lineName;
            }

            public void setLineName(String lineName) {
                this.lineName = lineName;
            }

            public String getLineShortName() {
                return lineShortName;
            }

            public void setLineShortName(String lineShortName) {
                this.lineShortName = lineShortName;
            }

            public String getLineHexColor() {
                return lineHexColor;
            }

            public void setLineHexColor(String lineHexColor) {
                this.lineHexColor = lineHexColor;
            }

            public int getLineColor() {
                return lineColor;
            }

            public void setLineColor(int lineColor) {
                this.lineColor = lineColor;
            }

            public String getLineTextHexColor() {
                return lineTextHexColor;
            }

            public void setLineTextHexColor(String lineTextHexColor) {
                this.lineTextHexColor = lineTextHexColor;
            }

            public int getLineTextColor() {
                return lineTextColor;
            }

            public void setLineTextColor(int lineTextColor) {
                this.lineTextColor = lineTextColor;
            }

            public String getVehicleType() {
                return vehicleType;
            }

            public void setVehicleType(String vehicleType) {
                this.vehicleType = vehicleType;
            }

            public int getNumStops() {
                return numStops;
            }

            public void setNumStops(int numStops) {
                this.numStops = numStops;
            }

            public ArrayList<LatLng> getPoints() {
                return points;
            }

            public void setPoints(ArrayList<LatLng> points) {
                this.points = points;
            }
        }
    }

    /**
     * One GTFS route entry with three string ids, each "" when its key is absent;
     * getGtfsRoutesJson writes these ids back out.
     */
    public class GtfsRoute {
        private String routeId;
        private String departureId;
        private String arrivalId;

        public GtfsRoute(JSONObject jsonObject) throws JSONException {
            // Route ID
            setRouteId(jsonObject.optString("route_id"));

            // Departure ID
            setDepartureId(jsonObject.optString("departure_id"));

            // Arrival ID
            setArrivalId(jsonObject.optString("arrival_id"));
        }

        /**
         * The text is parsed first, so malformed JSON makes the JSONObject constructor throw
         * JSONException before any field is set.
         */
        public GtfsRoute(String routeJson) throws JSONException {
            this(new JSONObject(routeJson));
        }

        public String getRouteId() {
            return routeId;
        }

        public void setRouteId(String routeId) {
            this.routeId = routeId;
        }

        public String getDepartureId() {
            return departureId;
        }

        public void setDepartureId(String departureId) {
            this.departureId = departureId;
        }

        public String getArrivalId() {
            return arrivalId;
        }

        public void setArrivalId(String arrivalId) {
            this.arrivalId = arrivalId;
        }
    }
}
