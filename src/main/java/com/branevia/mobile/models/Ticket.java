/*
 * Gson model of a ticket that can also work out whether it is usable now. postDeserialize turns
 * the route, which arrives as a JSON string inside the JSON, into a GMRoute. canBeUsedNow compares
 * the current time with the UTC usage window and stores the resulting State, which getState then
 * reuses. The colour getters normalise their values in place when read.
 */
package com.branevia.mobile.models;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.GsonPostDeserializer;
import com.branevia.mobile.utils.PLog;

import java.util.Date;
import java.util.TimeZone;

public class Ticket implements GsonPostDeserializer.PostDeserializer{
	/**
	 * Fare.getUsageFrame maps its own window onto these same three values.
	 */
	public static enum State {BEFORE_USAGE_FRAME,WITHIN_USAGE_FRAME,AFTER_USAGE_FRAME};
	/**
	 * Transient, so toJson leaves it out; it stays null until canBeUsedNow or getState runs.
	 */
	private transient State state;
	@SerializedName(value = "id", alternate = { "ticket_id" })
	String id;
	@SerializedName(value = "name", alternate = { "ticket_name" })
	String name;
	@SerializedName("price")
	String price;
	@SerializedName("rateincents")
	Integer rateInCents;
	@SerializedName("route_json")
	JsonElement route_json;
	GMRoute route;
	@SerializedName("letter")
	String abbreviation;
	@SerializedName("backgroundcolor")
	String backgroundColor;
	@SerializedName("textcolor")
	String textColor;
	/**
	 * In this class the plain usagesince keys fill the UTC fields, and the _timezone keys fill the
	 * other pair.
	 */
	@SerializedName("usagesince")
	String usageSinceUTC;
	@SerializedName("usageuntil")
	String usageUntilUTC;
	@SerializedName("usagesince_timezone")
	String usageSince;
	@SerializedName("usageuntil_timezone")
	String usageUntil;
		
	@Override
	public String toString(){
		return new Gson().toJson(this, Ticket.class);
	}
	@Override
	public void postDeserialize() {
		// The route arrives as a JSON string that has to be parsed separately
		if(route_json != null) {
			try {
				// If the element is not a primitive or holds invalid route JSON, the exception is
				// logged and route stays null.
				route = IFToolBox.newGson().fromJson(route_json.getAsString(),GMRoute.class);
			} catch (Exception e) {
				PLog.e("Ticket Model", "Error while parsing route in ticket :: " + e.getMessage());
			}
		}
	}
	public boolean canBeUsedNow() {
		long timeNowUTC = System.currentTimeMillis();
		
		Date usageSinceDATE=IFToolBox.getDate(usageSinceUTC,TimeZone.getTimeZone("UTC"));
		Date usageUntilDATE=IFToolBox.getDate(usageUntilUTC,TimeZone.getTimeZone("UTC"));
	
		long usageSinceUTC=usageSinceDATE==null ? 0:usageSinceDATE.getTime();
		long usageUntilUTC=usageUntilDATE==null ? 0:usageUntilDATE.getTime();
		boolean result=false;
		// When neither bound parses, the ticket is usable at any time. Otherwise both ends are
		// exclusive, so a current time equal to the end gives AFTER_USAGE_FRAME.
		if(usageSinceUTC == 0 && usageUntilUTC == 0) {
			result=true;
			state = State.WITHIN_USAGE_FRAME;
		}else if ((usageSinceUTC < timeNowUTC) && (timeNowUTC < usageUntilUTC)) {
			result=true;
			state=State.WITHIN_USAGE_FRAME;
		}else{
			state = (timeNowUTC < usageSinceUTC) ? State.BEFORE_USAGE_FRAME : State.AFTER_USAGE_FRAME;
		}
		return result;
	}
	
	public State getState(){
		// Computed on the first call and then cached, so it does not move to AFTER_USAGE_FRAME as
		// time passes unless canBeUsedNow is called again.
		if(state == null)
			canBeUsedNow();
		return state;
	}
	
	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getPrice() {
		return price;
	}
	public Integer getRateInCents() {
		return rateInCents;
	}
	public GMRoute getRoute() {
		return route;
	}
	public String getAbbreviation() {
		return abbreviation;
	}
	public String getBackgroundColor() {
		// Adds the hash prefix and writes it back, so FF0000 becomes #FF0000; a value that already
		// starts with # is unchanged.
		if(backgroundColor != null && !backgroundColor.startsWith("#"))
			backgroundColor = "#" + backgroundColor;
		
		return backgroundColor;
	}
	public String getTextColor() {
		if(textColor != null && !textColor.startsWith("#"))
			textColor ="#" + textColor;
		
		return textColor;
	}
	public String getUsageSinceUTC() {
		return usageSinceUTC;
	}
	public String getUsageUntilUTC() {
		return usageUntilUTC;
	}
	public String getUsageSince() {
		return usageSince;
	}
	public String getUsageUntil() {
		return usageUntil;
	}
}
