/*
 * Gson model of a transit ticket session that derives its status from the start time and the
 * remaining seconds. After deserialization, postDeserialize converts the start and end UTC strings
 * into epoch-millisecond timestamps, and leaves each one null when its string does not parse.
 * getStatus is recomputed on every call rather than stored, so its result follows the current
 * value of Parker.getCachedDuration.
 */
package com.branevia.mobile.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.GsonPostDeserializer;
import com.branevia.mobile.utils.Parker;

import java.util.Date;
import java.util.TimeZone;

public class TransitSession implements GsonPostDeserializer.PostDeserializer {

	public static enum Status {
		INACTIVE, ACTIVE, EXPIRED
	}

	@SerializedName(value = "ticketsusage_id")
	private String ticketUsageId;
	@SerializedName("ticketspurchase_id")
	private String ticketPurchaseId;
	@SerializedName("ticketspurchase_ptticket_id")
	private String ticketPurchasePTTicketId;
	@SerializedName("fare_id")
	private String fareId;
	@SerializedName("farename")
	private String fareName;
	@SerializedName("endtime_utc")
	private String endTimeUTC;
	@SerializedName("starttime_utc")
	private String startTimeUTC;
	/**
	 * Transient, so toJson leaves them out; they stay null until postDeserialize runs, and also
	 * when parsing fails.
	 */
	private transient Long startTimeStamp;
	private transient Long endTimeStamp;
	@SerializedName("sessioncontent")
	private String sessionContent;
	@SerializedName("qrcontent")
	private String qrContent;
	@SerializedName("ticketdurationinsecs")
	private long ticketDurationInSeconds;
	/**
	 * Read from the timetologoffinsecs key; getStatus treats it as the time left.
	 */
	@SerializedName("timetologoffinsecs")
	private long remainingDurationInSeconds;
	@SerializedName("confirmationitems")
	private ConfirmationItem[] confirmationItems;
	@SerializedName("changes")
	private String changes;
	@SerializedName("tickets")
	private Ticket[] tickets;

	@Override
	public String toString() {
		return new Gson().toJson(this, TransitSession.class);
	}

	@Override
	public void postDeserialize() {
		Date startDate = IFToolBox.getDate(getStartTimeUTC(), TimeZone.getTimeZone("UTC"));
		if (startDate != null)
			this.startTimeStamp = startDate.getTime();
		Date endDate = IFToolBox.getDate(getEndTimeUTC(), TimeZone.getTimeZone("UTC"));
		if (endDate != null)
			this.endTimeStamp = endDate.getTime();
		// The returned status is discarded, and this call stores nothing.
		getStatus();
	}

	public Status getStatus() {
		// A null start and the literal string "null" both mean the session has not started, which
		// gives INACTIVE.
		if (this.getStartTimeUTC() != null && !"null".equals(this.getStartTimeUTC())) {
			// Remaining seconds become milliseconds before Parker.getCachedDuration() is
			// subtracted. For 90 s that is 90000: if that call returns 30000, 60000 is left and
			// the result is ACTIVE; if it returns 90000, 0 is left and the result is EXPIRED.
			if ((this.getRemainingDurationInSeconds() * 1000) - Parker.getCachedDuration() > 0) {
				return Status.ACTIVE;
			} else {
				return Status.EXPIRED;
			}
		}
		return Status.INACTIVE;
	}

	public String getTicketUsageId() {
		return ticketUsageId;
	}

	public String getTicketPurchaseId() {
		return ticketPurchaseId;
	}

	public String getTicketPurchasePTTicketId() {
		return ticketPurchasePTTicketId;
	}

	public String getFareId() {
		return fareId;
	}

	public String getFareName() {
		return fareName;
	}

	public String getEndTimeUTC() {
		return endTimeUTC;
	}

	public String getStartTimeUTC() {
		return startTimeUTC;
	}

	public Long getStartTimeStamp() {
		return this.startTimeStamp;
	}
	
	public Long getEndTimeStamp() {
		return this.endTimeStamp;
	}

	public String getSessionContent() {
		return sessionContent;
	}

	public String getQrContent() {
		return qrContent;
	}

	public long getTicketDurationInSeconds() {
		return ticketDurationInSeconds;
	}

	public long getRemainingDurationInSeconds() {
		return remainingDurationInSeconds;
	}

	public String getChanges() {
		return changes;
	}

	public Ticket[] getTickets() {
		return tickets;
	}

	public ConfirmationItem[] getConfirmationItems() {
		return confirmationItems;
	}
}
