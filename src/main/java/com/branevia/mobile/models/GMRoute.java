/*
 * Gson-mapped tree of one route. The top level holds the bounds, legs and GTFS route data plus
 * three chart-only values. Each leg holds times, a duration and steps, and each step holds its
 * mode, instructions, timing, distance, path, start point and optional transit details, which
 * reach down to the line, vehicle and stop. Most nested fields have only getters, but Step and
 * Duration also have setters so code can fill or adjust steps in place.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * A transit route as the route service returns it: bounds, legs made of steps, and the GTFS route
 * ids under "gtfs_routes.data". Times ("value") are epoch seconds, durations seconds. The nested
 * types are inner classes, so synthetic steps are made with route.new Step(). duration and the
 * normalized departure/arrival times are set by the Gantt chart, not sent by the server.
 */
public class GMRoute {
	@SerializedName("bounds")
	private Bounds bounds;
	@SerializedName("legs")
	private Leg[] legs;
	@SerializedName("gtfs_routes")
	private RouteData routeData;

	/**
	 * Total length kept for the Gantt chart; nothing in this class derives it from the legs.
	 */
	private long duration;
	/**
	 * Set by the chart; this class does not enforce any range on it.
	 */
	private float nDepartureTime;
	private float nArrivalTime;

	public Bounds getBounds() {
		return bounds;
	}

	public Leg[] getLegs() {
		return legs;
	}

	public RouteData getRouteData() {
		return routeData;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public float getnDepartureTime() {
		return nDepartureTime;
	}

	public void setnDepartureTime(float nDepartureTime) {
		this.nDepartureTime = nDepartureTime;
	}

	public float getnArrivalTime() {
		return nArrivalTime;
	}

	public void setnArrivalTime(float nArrivalTime) {
		this.nArrivalTime = nArrivalTime;
	}

	/**
	 * The box enclosing the route, given by its north-east and south-west corners.
	 */
	public class Bounds {
		@SerializedName("northeast")
		private Location northEast;
		@SerializedName("southwest")
		private Location southWest;

		public Location getNorthEast() {
			return northEast;
		}

		public Location getSouthWest() {
			return southWest;
		}
	}

	/**
	 * Latitude and longitude in degrees; each stays 0 when its key is missing.
	 */
	public class Location {
		@SerializedName("lat")
		private double lat;
		@SerializedName("lng")
		private double lng;

		public double getLat() {
			return lat;
		}

		public double getLng() {
			return lng;
		}
	}

	/**
	 * departureTime and arrivalTime are objects, so they stay null when absent, while a missing
	 * numeric value inside Duration reads as 0.
	 */
	public class Leg {
		@SerializedName("departure_time")
		private Time departureTime;
		@SerializedName("arrival_time")
		private Time arrivalTime;
		@SerializedName("duration")
		private Duration duration;
		/**
		 * Null when the key is absent, so callers looping over a leg's steps must check it.
		 */
		@SerializedName("steps")
		private Step[] steps;

		/**
		 * Null when the route service gave no times (e.g. a walking-only route).
		 */
		public Time getDepartureTime() {
			return departureTime;
		}

		public Time getArrivalTime() {
			return arrivalTime;
		}

		public Duration getDuration() {
			return duration;
		}

		public Step[] getSteps() {
			return steps;
		}
	}

	/**
	 * A step made with route.new Step() can have only its mode, instructions, duration and transit
	 * details set; its distance, polyline and start location have no setters and stay null.
	 */
	public class Step {
		@SerializedName("travel_mode")
		private String travelMode;
		@SerializedName("html_instructions")
		private String htmlInstructions;
		@SerializedName("duration")
		private Duration duration;
		@SerializedName("distance")
		private Distance distance;
		@SerializedName("polyline")
		private Polyline polyline;
		@SerializedName("start_location")
		private Location startLocation;
		/**
		 * Gson leaves this null when the step's JSON has no transit_details key.
		 */
		@SerializedName("transit_details")
		private TransitDetails transitDetails;

		public String getTravelMode() {
			return travelMode;
		}

		public void setTravelMode(String travelMode) {
			this.travelMode = travelMode;
		}

		public String getHtmlInstructions() {
			return htmlInstructions;
		}

		public void setHtmlInstructions(String htmlInstructions) {
			this.htmlInstructions = htmlInstructions;
		}

		public Duration getDuration() {
			return duration;
		}

		public void setDuration(Duration duration) {
			this.duration = duration;
		}

		public Distance getDistance() {
			return distance;
		}

		public Polyline getPolyline() {
			return polyline;
		}

		public Location getStartLocation() {
			return startLocation;
		}

		public TransitDetails getTransitDetails() {
			return transitDetails;
		}

		public void setTransitDetails(TransitDetails transitDetails) {
			this.transitDetails = transitDetails;
		}
	}

	/**
	 * A point in time: epoch seconds and the display text (ending in an am/pm marker).
	 */
	public class Time {
		/**
		 * Seconds since the epoch, so a time one hour later has a value 3600 higher.
		 */
		@SerializedName("value")
		private long value;
		@SerializedName("text")
		private String text;

		public long getValue() {
			return value;
		}

		public String getText() {
			return text;
		}
	}

	/**
	 * A length of time in seconds with its display text.
	 */
	public class Duration {
		/**
		 * Seconds as an int; for example, 1500 is 25 minutes.
		 */
		@SerializedName("value")
		private int value;
		@SerializedName("text")
		private String text;

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	/**
	 * Only the display text is mapped, so distances can be shown but not compared numerically.
	 */
	public class Distance {
		@SerializedName("text")
		private String text;

		public String getText() {
			return text;
		}
	}

	/**
	 * The step's path as an encoded polyline.
	 */
	public class Polyline {
		/**
		 * An encoded polyline string that must be decoded into coordinates before drawing.
		 */
		@SerializedName("points")
		private String points;

		public String getPoints() {
			return points;
		}
	}

	public class TransitDetails {
		@SerializedName("line")
		private Line line;
		@SerializedName("arrival_stop")
		private Stop arrivalStop;
		@SerializedName("departure_time")
		private Time departureTime;
		/**
		 * The number of stops on this ride; it stays 0 when the key is missing.
		 */
		@SerializedName("num_stops")
		private int numStops;

		public Line getLine() {
			return line;
		}

		public Stop getArrivalStop() {
			return arrivalStop;
		}

		public Time getDepartureTime() {
			return departureTime;
		}

		public int getNumStops() {
			return numStops;
		}
	}

	public class Line {
		@SerializedName("color")
		private String color;
		@SerializedName("short_name")
		private String shortName;
		@SerializedName("name")
		private String name;
		@SerializedName("vehicle")
		private Vehicle vehicle;

		/**
		 * "#RRGGBB", or null when the line has no colour.
		 */
		public String getColor() {
			return color;
		}

		public String getShortName() {
			return shortName;
		}

		public String getName() {
			return name;
		}

		public Vehicle getVehicle() {
			return vehicle;
		}
	}

	public class Vehicle {
		@SerializedName("type")
		private String type;

		/**
		 * Vehicle kind such as "BUS", "SUBWAY" or "TRAIN".
		 */
		public String getType() {
			return type;
		}
	}

	public class Stop {
		/**
		 * Read from "name", or from "text" when the JSON uses that key instead; if both are
		 * present, Gson keeps the one it reads last.
		 */
		@SerializedName(value = "name", alternate = { "text" })
		private String name;

		public String getName() {
			return name;
		}
	}

	/**
	 * "gtfs_routes": the operator's own route ids for the transit parts of this route.
	 */
	public class RouteData {
		/**
		 * Null when gtfs_routes has no data array.
		 */
		@SerializedName("data")
		private RouteDetail[] routeDetails;

		public RouteDetail[] getRouteDetails() {
			return routeDetails;
		}
	}

	/**
	 * Only route_id is read from each entry.
	 */
	public class RouteDetail {
		@SerializedName("route_id")
		private String routeId;

		public String getRouteId() {
			return routeId;
		}
	}
}
