/*
 * Gson model of one partner eligibility record. It holds partner and verification details, a
 * validity range and a claim date as raw strings, plus a list of discount entries. Nothing is
 * parsed or checked after deserialization, and the getters return values as received. isDefault is
 * the only method that interprets its field.
 */
package com.branevia.mobile.models;

import com.google.gson.annotations.SerializedName;

public class PTEligibility{
	
	@SerializedName("partner_name")
	String partnerName;
	@SerializedName("partner_logo")
	String partnerLogo;
	@SerializedName("vt_logo")
	String verificationTypeLogo;
	@SerializedName("verification_type_name")
	String verificationTypeName;
	@SerializedName("verification_id")
	String verificationId;
	@SerializedName("verification_description")
	String verificationDescription;
	@SerializedName("valid_from")
	String validFrom;
	@SerializedName("valid_to")
	String validTo;
	@SerializedName("signup_instruction")
	String signUpInstructions;
	/**
	 * Read from the JSON key default, which is a reserved word in Java and so cannot be a field
	 * name.
	 */
	@SerializedName("default")
	String defaultValue;
	@SerializedName("identifier")
	String identifier;
	@SerializedName("discount_details")
	DiscountDetails[] discountDetails;
	@SerializedName("date_claimed")
	String dateClaimed;


	public String getPartnerName() {
		return partnerName;
	}

	public String getPartnerLogo() {
		return partnerLogo;
	}

	public String getVerificationTypeLogo() {
		return verificationTypeLogo;
	}

	public String getVerificationTypeName() {
		return verificationTypeName;
	}

	public String getVerificationId() {
		return verificationId;
	}

	public String getVerificationDescription() {
		return verificationDescription;
	}


	public String getValidFrom() {
		return validFrom;
	}

	public String getValidTo() {
		return validTo;
	}

	public String getSignUpInstructions() {
		return signUpInstructions;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getDateClaimed() {
		return dateClaimed;
	}

	public boolean isDefault(){
		// String.matches needs the whole value to equal 1, so "1" gives true, while "01", " 1" or
		// null give false.
		return defaultValue==null ? false : defaultValue.matches("1");
	}

	public DiscountDetails[] getDiscountDetails() {
		return discountDetails;
	}

	/**
	 * A non-static inner class, so each instance is tied to an enclosing PTEligibility; its rate
	 * and date stay strings.
	 */
	public class DiscountDetails{
		@SerializedName("identifier")
		String identifier;
		@SerializedName("rate")
		String rate;
		@SerializedName("add_date")
		String dateAdded;
		@SerializedName("type_name")
		String typeName;

		public String getIdentifier() {
			return identifier;
		}

		public String getRate() {
			return rate;
		}

		public String getDateAdded() {
			return dateAdded;
		}

		public String getTypeName() {
			return typeName;
		}
	}



}
