/*
 * Gson sets every field from the matching lower-case JSON key, and the class exposes getters only,
 * so an instance stays as parsed. Each boolean getter returns one flag unchanged, e.g.
 * shallEmailReceipt gives "enablereceipt" and shallSendReminder gives "sendreminder".
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashAccount;

/**
 * The parker's status as sent in the "data" of getParkerStatus: profile, settings, the transit
 * sessions and the payment methods on file. Missing flags read as false.
 */
public class ParkerStatus {
	@SerializedName("minversion")
	private String minVersion;
	@SerializedName("hasemailaddress")
	private boolean hasEmailAddress;
	@SerializedName("sendreminder")
	private boolean sendReminder;
	@SerializedName("enablereceipt")
	private boolean enableReceipt;
	@SerializedName("hasprofileinfo")
	private boolean hasProfileInfo;
	@SerializedName("firstname")
	private String firstName;
	@SerializedName("lastname")
	private String lastName;
	@SerializedName("emailaddress")
	private String emailAddress;
	@SerializedName("paypalapproved")
	private boolean paypalApproved;
	@SerializedName("transit")
	private TransitSession[] transitSessions;
	@SerializedName("paymentmethods")
	private PaymentMethods paymentMethods;

	public String getMinVersion() {
		return minVersion;
	}

	public boolean hasEmailAddress() {
		return hasEmailAddress;
	}

	public boolean shallSendReminder() {
		return sendReminder;
	}

	public boolean shallEmailReceipt() {
		return enableReceipt;
	}

	public boolean hasProfileInfo() {
		return hasProfileInfo;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public boolean isPaypalApproved() {
		return paypalApproved;
	}

	public TransitSession[] getTransitSessions() {
		return transitSessions;
	}

	public PaymentMethods getPaymentMethods() {
		return paymentMethods;
	}

	/**
	 * The cards and stored-value accounts on file; also sent on its own as "paymentmethods" after
	 * a card or account change.
	 */
	public static class PaymentMethods {
		@SerializedName("card")
		private PaymentCard[] cards;
		@SerializedName("zonecash")
		private ZoneCashAccount[] zonecash;

		public PaymentCard[] getCards() {
			return cards;
		}

		public ZoneCashAccount[] getZonecash() {
			return zonecash;
		}
	}
}
