package com.branevia.mobile.utils;

import android.content.Context;

import com.branevia.mobile.TransitApplication;

/**
 * Static store for cart, fare-calculation and payment-selection state, kept as text in the
 * "BraneViaCart" preferences file. Every write goes through putKey, so writing null removes
 * the value, and each getter returns its default when the key is missing.
 */
public class Cart {
	// Singleton Settings
	private static final String SETTINGS_NAME =  "BraneViaCart";

	private static final String CART_CONTENTS = "CART_CONTENTS";
	private static final String CART_COUNT = "CART_COUNT";
	private static final String ROUTE_JSON = "ROUTE_JSON";
	private static final String CART_CACHE_VALID = "CART_CACHE_VALID";
	private static final String BILLED_TICKETS = "BILLED_TICKETS";
	private static final String VALIDATION_APPLIED = "VALIDATION_APPLIED";
	private static final String VALIDATION_CODE = "VALIDATION_CODE";
	private static final String TOTAL_FEE_IN_CENTS = "TOTAL_FEE_IN_CENTS";
	private static final String REMAINING_AMOUNT_IN_CENTS = "REMAINING_AMOUNT_IN_CENTS";
	private static final String FEE_SUMMARY = "FEE_SUMMARY";
	private static final String SELECTED_CARD_ID = "SELECTED_CARD_ID";
	private static final String SELECTED_ZONECASH_ID = "SELECTED_ZONECASH_ID";
	private static final String USING_TICKETS_NOW = "USING_TICKETS_NOW";
	private static final String HAS_SELECTED_PAYMENT_METHOD = "HAS_SELECTED_PAYMENT_METHOD";
	private static final String BILLING_TYPE = "BILLING_TYPE";
	private static final String PAYMENT_DRAWABLE = "PAYMENT_DRAWABLE";
	private static final String PAYMENT_TEXT = "PAYMENT_TEXT";
    private static final String LAST_PURCHASE = "LAST_PURCHASE";
    private static final String ACTIVE_TICKETS_DURING_LAST_PURCHASE = "ACTIVE_TICKETS_DURING_LAST_PURCHASE";
    private static final String INACTIVE_TICKETS_DURING_LAST_PURCHASE = "INACTIVE_TICKETS_DURING_LAST_PURCHASE";


	// Setters for cached portion
	public static void storeRates(String BilledTickets, Boolean ValidationApplied, String ValidationCode, Integer TotalFeeInCents, Integer RemainingAmountInCents, String FeeSummary) {
		Cart.setBilledTickets(BilledTickets);
		Cart.setValidationApplied(ValidationApplied);
		Cart.setValidationCode(ValidationCode);
		Cart.setTotalFeeInCents(TotalFeeInCents);
		Cart.setRemainingAmountInCents(RemainingAmountInCents);
		Cart.setFeeSummary(FeeSummary);

		// This flag is set only after all six rate fields are written, so hasCachedInfo reports
		// true only once the whole set is stored.
		Cart.putKey(CART_CACHE_VALID, true);
	}

	// A cheap way to invalidate the cache
	public static void invalidate() {
		// This clears every key in this file: route, cart contents, payment choice and
		// last-purchase tracking, not only the cached rates.
		getSecurePreferences().clear();
	}

	public static void invalidatePaymentInfo() {
		// These are the payment-selection keys. Clearing them leaves the cart contents and the
		// computed rates untouched.
		String[] paymentKeys = {HAS_SELECTED_PAYMENT_METHOD,
		BILLING_TYPE,
		PAYMENT_DRAWABLE,
		PAYMENT_TEXT,
		SELECTED_CARD_ID,
		SELECTED_ZONECASH_ID
		};
		for(String key : paymentKeys){
			Cart.putKey(key, null);
		}
	}

	/**
	 * With fullPurge the count, route and contents are reset too. Without it only the computed
	 * rates and the cache-valid flag are dropped, so the same cart can be priced again.
	 */
	public static void invalidateFareCalculation(boolean fullPurge) {
		if (fullPurge) {
			Cart.putKey(Cart.CART_COUNT, 0);
			Cart.putKey(Cart.ROUTE_JSON, null);
			Cart.putKey(Cart.CART_CONTENTS, null);
		}

		String[] rateKeys = {CART_CACHE_VALID,
				BILLED_TICKETS,
				VALIDATION_APPLIED,
				VALIDATION_CODE,
				TOTAL_FEE_IN_CENTS,
				REMAINING_AMOUNT_IN_CENTS,
				FEE_SUMMARY
		};
		for(String key : rateKeys){
			Cart.putKey(key, null);
		}
	}

	// Helper methods
	private static SecurePreferences getSecurePreferences(){
		// Get the Secure Prefrences object from the TX App Class
		Context context = TransitApplication.getCustomAppContext();
		// A new SecurePreferences is built on every access, so no instance is held between calls.
		return new SecurePreferences(context, SETTINGS_NAME, "PREFERENCES_KEY_PLACEHOLDER", true);
	}

	/**
	 * Values are stored as String.valueOf text, e.g. 250 becomes "250" and true becomes "true";
	 * the parse helpers read them back.
	 */
	private static void putKey(String Key, Object Value){
		String mValue = null;
		if (Value != null) {
			mValue = String.valueOf(Value);
		}
		// This would just store the key to secure prefrences, nothing very special.
		getSecurePreferences().put(Key, mValue);
	}

	private static Integer parseInteger(String Key, Integer Default){
		String str = getSecurePreferences().getString(Key, null);
		if(str == null){
			return Default;
		}
		// Throws NumberFormatException if the stored text is not a whole number.
		return Integer.parseInt(str);
	}

	private static Boolean parseBoolean(String Key, Boolean Default){
		String str = getSecurePreferences().getString(Key, null);
		if(str == null){
			return Default;
		}
		// Any text other than "true" (ignoring case) reads as false.
		return Boolean.parseBoolean(str);
	}

	private static String parseString(String Key, String Default){
		return getSecurePreferences().getString(Key, Default);
	}

	public static boolean hasCachedInfo() {
		return parseBoolean(CART_CACHE_VALID, false);
	}

	// Setters for cached area
	public static void setRouteJson(String RouteJson) {
		Cart.putKey(ROUTE_JSON, RouteJson);
	}

	public static String getRouteJson() {
		return Cart.parseString(ROUTE_JSON, null);
	}

	// This as well invalidates the cache as its being immediately updated
	public static void setCartContents(String CartContents) {
		// The cache-valid flag is cleared before the new contents are written, so a new cart is
		// never paired with rates computed for the old one.
		Cart.putKey(CART_CACHE_VALID, null);
		Cart.putKey(CART_CONTENTS, CartContents);
	}

	public static String getCartContents() {
		return Cart.parseString(CART_CONTENTS, null);
	}

	public static void setCartCount(int CartCount) {
		Cart.putKey(CART_COUNT, String.valueOf(CartCount));
	}

	public static int getCartCount() {
		// A missing count reads as "0", the same value invalidateFareCalculation(true) stores.
		return Integer.parseInt(Cart.parseString(CART_COUNT, "0"));
	}

	public static void setBilledTickets(String BilledTickets) {
		putKey(BILLED_TICKETS, BilledTickets);
	}

	public static String getBilledTickets() {
		return parseString(BILLED_TICKETS, null);
	}

	public static void setValidationCode(String ValidationCode) {
		Cart.putKey(VALIDATION_CODE, ValidationCode);
	}

	public static String getValidationCode() {
		return Cart.parseString(VALIDATION_CODE, null);
	}

	public static void setValidationApplied(Boolean ValidationApplied) {
		Cart.putKey(VALIDATION_APPLIED, ValidationApplied);
	}

	public static Boolean getValidationApplied() {
		return Cart.parseBoolean(VALIDATION_APPLIED, null);
	}

	public static void setTotalFeeInCents(Integer TotalFeeInCents) {
		Cart.putKey(TOTAL_FEE_IN_CENTS, TotalFeeInCents);
	}

	public static Integer getTotalFeeInCents() {
		return Cart.parseInteger(TOTAL_FEE_IN_CENTS, null);
	}

	public static void setRemainingAmountInCents(Integer RemainingAmountInCents) {
		Cart.putKey(REMAINING_AMOUNT_IN_CENTS, RemainingAmountInCents);
	}

	public static Integer getRemainingAmountInCents() {
		return Cart.parseInteger(REMAINING_AMOUNT_IN_CENTS, null);
	}

	// None Cache Stuff

	public static void setUsingTicketsNow(Boolean UsingTicketsNow) {
		Cart.putKey(USING_TICKETS_NOW, UsingTicketsNow);
	}

	public static Boolean getUsingTicketsNow() {
		return parseBoolean(USING_TICKETS_NOW, null);
	}

	public static void setHasSelectedPaymentMethod(Boolean selectedPaymentMethod) {
		Cart.putKey(HAS_SELECTED_PAYMENT_METHOD, selectedPaymentMethod);
	}

	public static Boolean getHasSelectedPaymentMethod() {
		return Cart.parseBoolean(HAS_SELECTED_PAYMENT_METHOD, null);
	}

	public static void setBillingType(String BillingType) {
		Cart.putKey(BILLING_TYPE, BillingType);
		// HAS_SELECTED_PAYMENT_METHOD is true exactly when a billing type is set.
		Cart.setHasSelectedPaymentMethod(BillingType != null);
		// The card ID survives only when the billing type is "1" (card) and the zonecash ID only
		// when it is "2" (wallet); any other value, including null, clears both.
		if (!"1".equals(BillingType)) {
			Cart.setSelectedCardId(null);
		}
		if (!"2".equals(BillingType)) {
			Cart.setSelectedZonecashId(null);
		}
	}

	public static String getBillingType() {
		return Cart.parseString(BILLING_TYPE, null);
	}

	public static void setSelectedCardId(String CardId) {
		Cart.putKey(SELECTED_CARD_ID, CardId);
	}

	public static String getSelectedCardId() {
		return Cart.parseString(SELECTED_CARD_ID, null);
	}

	public static void setSelectedZonecashId(String CardId) {
		Cart.putKey(SELECTED_ZONECASH_ID, CardId);
	}

	public static String getSelectedZonecashId() {
		return Cart.parseString(SELECTED_ZONECASH_ID, null);
	}

	public static void setFeeSummary(String FeeSummary) {
		Cart.putKey(FEE_SUMMARY, FeeSummary);
	}

	public static String getFeeSummary() {
		return Cart.parseString(FEE_SUMMARY, null);
	}

	public static void setPaymentDrawable(Integer Drawable) {
		Cart.putKey(PAYMENT_DRAWABLE, Drawable);
	}

	public static Integer getPaymentDrawable() {
		return Cart.parseInteger(PAYMENT_DRAWABLE, null);
	}

	public static void setPaymentText(String Text) {
		Cart.putKey(PAYMENT_TEXT, Text);
	}

	public static String getPaymentText() {
		return Cart.parseString(PAYMENT_TEXT, null);
	}

	/**
	 * This is sort of a hack to make sure we don't double buy the tickets when the same purchase is retried.
	 */

	public static boolean shouldTryPurchase() {
        // Guards against buying the same billed tickets twice on a retry. The first call for a
        // billed-tickets value records it along with the current active and inactive ticket
        // counts. A repeat call refreshes and compares those counts.
        String BilledTicket = Cart.getBilledTickets();
        String LastBilledTicket = Cart.parseString(Cart.LAST_PURCHASE, null);

		boolean purchase;

        if (LastBilledTicket != null && BilledTicket.equals(LastBilledTicket)) {
			// We have tried this purchase before

			// Need to refresh parkers now!
			Parker.refresh(null);

            // At this point, let's make sure we don't do things that we didn't ask for!
            int activeBefore = Cart.parseInteger(Cart.ACTIVE_TICKETS_DURING_LAST_PURCHASE, 0);
            int inActiveBefore = Cart.parseInteger(Cart.INACTIVE_TICKETS_DURING_LAST_PURCHASE, 0);
            // The counts are read after the refresh, so they include any tickets the earlier
            // attempt produced.
            int activeNow = Parker.getActiveSessionCount();
            int inActiveNow = Parker.getInactiveSessionCount();

            int totalBefore = activeBefore + inActiveBefore;
            int totalNow = activeNow + inActiveNow;

             // Example: 2 active + 1 inactive before and 2 + 2 now gives 4 > 3, so no purchase is
             // made. An equal or lower total allows the purchase.
             if (totalNow > totalBefore) {
				// The earlier attempt already produced tickets, so don't buy again
				purchase = false;
			} else {
                // No ticket count changes occurred, so we should be safe to do whatever!
				purchase = true;
				// The new counts are stored so that a further retry compares against this attempt;
				// after a refused retry the counts of the attempt that bought stay.
				Cart.putKey(Cart.ACTIVE_TICKETS_DURING_LAST_PURCHASE, activeNow);
				Cart.putKey(Cart.INACTIVE_TICKETS_DURING_LAST_PURCHASE, inActiveNow);
			}

		} else {
			// Save in Cache
            Cart.putKey(Cart.LAST_PURCHASE, BilledTicket);
            Cart.putKey(Cart.ACTIVE_TICKETS_DURING_LAST_PURCHASE, Parker.getActiveSessionCount());
            Cart.putKey(Cart.INACTIVE_TICKETS_DURING_LAST_PURCHASE, Parker.getInactiveSessionCount());

            purchase = true;
        }

		return purchase;
	}
}
