/*
 * Gson reads each transaction's fields unchanged, and the class does no arithmetic. For example, a
 * debit of 250 from a balance of 1000 would arrive as debited true, chargedamtincents 250 and
 * newbalanceincents 750.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

/**
 * One transaction of a stored-value account: a debit (charged amount) or a credit (credited
 * amount), its date as display text, and the balance after it, all money in cents.
 */
public class ZoneCashHistory {
	@SerializedName("debited")
	private boolean debited;
	@SerializedName("chargedamtincents")
	private int chargedAmtInCents;
	@SerializedName("creditedamtincents")
	private int creditedAmtInCents;
	@SerializedName("newbalanceincents")
	private int newBalanceInCents;
	@SerializedName("transactiondate")
	private String transactionDate;

	public boolean isDebited() {
		return debited;
	}

	public int getChargedAmtInCents() {
		return chargedAmtInCents;
	}

	public int getCreditedAmtInCents() {
		return creditedAmtInCents;
	}

	public int getNewBalanceInCents() {
		return newBalanceInCents;
	}

	public String getTransactionDate() {
		return transactionDate;
	}
}
