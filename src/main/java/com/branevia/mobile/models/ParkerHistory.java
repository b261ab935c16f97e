/*
 * Gson model of one history entry, with its fee, display strings and nested detail and sub-item
 * arrays. It also has an isExpanded flag that callers set and read.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

public class ParkerHistory {
	@SerializedName("parkerentryid")
	private String id;
	@SerializedName("zonename")
	private String zoneName;
	@SerializedName("farename")
	private String fareName;
	@SerializedName("zonenumber")
	private String zoneNumber;
	@SerializedName("cardtail")
	private String card;
	@SerializedName("formatted_entrytime")
	private String formattedEntryTime;
	@SerializedName("formatted_totalfeeincents")
	private String formattedTotalFeeInCents;
	@SerializedName("record_type")
	private String recordType;
	/**
	 * A primitive int, so an entry without this key reads as 0 rather than null.
	 */
	@SerializedName("ticket_fee_in_cents")
	private int ticketFeeInCents;
	@SerializedName("historydetailitems")
	private ConfirmationItem[] confirmationItems;
	@SerializedName("historysubitems")
	private SubItem[] subItems;
	protected boolean isExpanded = false;

	public String getId() {
		return id;
	}
	public String getZoneName() {
		return zoneName;
	}
	public String getFareName() {
		return fareName;
	}
	/**
	 * Joins two fields: zoneName Main and zoneNumber 12 give "Main (12)", and a missing field
	 * prints as null.
	 */
	public String getZone(){
		return this.zoneName + " ("+this.zoneNumber+")";
	}
	public String getCard(){return this.card;}
	public String getFormattedEntryTime() {
		return formattedEntryTime;
	}
	public String getFormattedTotalFeeInCents() {
		return formattedTotalFeeInCents;
	}

	private final static String RECORD_TYPE_TRANSIT = "transit";

	public boolean isTransit(){
		// The match is exact and case-sensitive: only "transit" counts, so "Transit" or a null
		// type is not transit.
		return recordType == null ? false :  (RECORD_TYPE_TRANSIT).equals(recordType);
	}

	public int getTicketFeeInCents() {
		return ticketFeeInCents;
	}
	public ConfirmationItem[] getConfirmationItems() {
		return confirmationItems;
	}
	public SubItem[] getSubItems() {
		return subItems;
	}
	public boolean isExpanded() {
		return isExpanded;
	}
	public void setExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}
}
