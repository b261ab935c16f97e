/*
 * Gson model of a fare, with its tickets and zone cash offers, that can also tell whether the
 * current time falls inside its usage window. After Gson fills the fields, postDeserialize
 * supplies defaults for counts the JSON left out. getUsageFrame parses the UTC window strings on
 * each call and maps the current time onto Ticket.State.
 */
package com.branevia.mobile.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.GsonPostDeserializer;
import com.branevia.mobile.utils.ZoneCashOffer;

import java.util.Date;
import java.util.TimeZone;

public class Fare implements GsonPostDeserializer.PostDeserializer{
	@SerializedName(value = "id", alternate = { "fare_id" })
	String id;
	@SerializedName("farename")
	String fareName;
	@SerializedName("name")
	String name;
	@SerializedName("label")
	String label;
	@SerializedName(value = "multiticket", alternate = { "multiTicket" })
	Integer multiTicket;
	@SerializedName("number")
	Integer number;
	@SerializedName("tickets")
	Ticket[] tickets;
	@SerializedName("usagesince")
	String usageSince;
	@SerializedName("usageuntil")
	String usageUntil;
	@SerializedName("usagesince_utc")
	String usageSinceUTC;
	@SerializedName("usageuntil_utc")
	String usageUntilUTC;
	@SerializedName("zonecashoffers")
	ZoneCashOffer[] zonecashoffers;
	
	/**
	 * Missing counts become multiTicket 0 and number 1, so those getters return non-null once this
	 * hook has run.
	 */
	@Override
	public void postDeserialize() {
		if(multiTicket == null)
			multiTicket = 0;
		if(number == null)
			number = 1;
	}
	
	@Override
	public String toString(){
		return new Gson().toJson(this, Fare.class);
	}
	
	public Ticket.State getUsageFrame() {
		long timeNowUTC = System.currentTimeMillis();
		Date usageSinceDATE=IFToolBox.getDate(usageSinceUTC,TimeZone.getTimeZone("UTC"));
		Date usageUntilDATE=IFToolBox.getDate(usageUntilUTC,TimeZone.getTimeZone("UTC"));
		// These longs shadow the String fields of the same name, and a date that did not parse
		// counts as 0.
		long usageSinceUTC=usageSinceDATE==null ? 0:usageSinceDATE.getTime();
		long usageUntilUTC=usageUntilDATE==null ? 0:usageUntilDATE.getTime();
		Ticket.State state = Ticket.State.WITHIN_USAGE_FRAME;
		// With both bounds at 0 the fare is always within its frame.
		if(usageSinceUTC != 0 || usageUntilUTC != 0) {
			// Both ends are exclusive. With since 1000, until 2000 and now 2000, the result is
			// AFTER_USAGE_FRAME. With only since 1000 set and now 5000 it is also AFTER, because
			// until 0 fails the second test.
			if ((usageSinceUTC < timeNowUTC) && (timeNowUTC < usageUntilUTC)) 
				state=Ticket.State.WITHIN_USAGE_FRAME;
			else
				state = (timeNowUTC < usageSinceUTC) ? Ticket.State.BEFORE_USAGE_FRAME : Ticket.State.AFTER_USAGE_FRAME;
		}
		return state;
	}

	public String getId() {
		return id;
	}

	public String getFareName() {
		return fareName;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public Integer getMultiTicket() {
		return multiTicket;
	}

	public Integer getNumber() {
		return number;
	}
	
	public Ticket[] getTickets() {
		return tickets;
	}
	
	public String getUsageSince() {
		return usageSince;
	}

	public String getUsageUntil() {
		return usageUntil;
	}

	public String getUsageSinceUTC() {
		return usageSinceUTC;
	}

	public String getUsageUntilUTC() {
		return usageUntilUTC;
	}

	public ZoneCashOffer[] getZonecashoffers() {
		return zonecashoffers;
	}
}
