/*
 * Models a stored payment card as Gson reads it from the cached card JSON and as it passes between
 * components in a Parcel, plus static helpers for raw card numbers. getCardType guesses a type
 * from the leading digits, getResourceForCardType maps the stored type to a drawable,
 * getFormattedNumber inserts dashes by type, and isValidNumber checks the whole number against
 * per-network patterns. The parcel form is six strings in one fixed order, shared by writeToParcel
 * and the Parcel constructor.
 */
package com.branevia.mobile.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.branevia.mobile.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentCard implements  Parcelable{

    /**
     * The cardid value that Parker.getCardByID matches on.
     */
    @SerializedName("cardid")
	private String id;
	
	@SerializedName("expmonth")
	private String expMonth;
	
	@SerializedName("expyear")
	private String expYear;
	
	/**
	 * Last digits of the card
	 */
	@SerializedName("tail")
	private String cardTail;
	
	/**
	 * Card type: mastercard, visa, etc.
	 */
	@SerializedName("cardtype")
	private String cardType;

    @SerializedName("name")
    private String cardName;

    public PaymentCard(String id, String expMonth, String expYear,
                       String cardTail, String cardType, String cardName)
    {
        this.id = id;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cardTail = cardTail;
        this.cardType = cardType;
        setCardName(cardName);

    }

    /**
     * Reads the six strings in the order writeToParcel writes them; changing one order without the
     * other shifts every field.
     */
    public PaymentCard(Parcel in) {
        String[] values = new String[6];
        in.readStringArray(values);
        this.id = values[0];
        this.expMonth = values[1];
        this.expYear = values[2];
        this.cardTail = values[3];
        this.cardType = values[4];
        setCardName(values[5]);

    }

    /**
     * Used by Android to rebuild single cards and arrays of cards from parcels.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public PaymentCard createFromParcel(Parcel in) {
            return new PaymentCard(in);
        }

        @Override
        public PaymentCard[] newArray(int size) {
            return new PaymentCard[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getCardTail() {
        return cardTail;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    /**
     * The type is matched ignoring case; an unrecognized type yields 0, which is not a drawable
     * id.
     */
    public static int getResourceForCardType(PaymentCard c) {
        Log.v("Card type is ", c.getCardType());
        int res = 0;
        if (c.getCardType().equalsIgnoreCase("visa")) {
            res = R.drawable.card_visa;
        } else if (c.getCardType().equalsIgnoreCase("discover")) {
            res = R.drawable.card_discover;
        } else if (c.getCardType().equalsIgnoreCase("mastercard")) {
            res = R.drawable.card_mastercard;
        } else if (c.getCardType().equalsIgnoreCase("AmericanExpress")) {
            res = R.drawable.card_amex;
        }
        return res;
    }

    public static String getFormattedNumber(String cardNumber, String cardType) {
        String[] cardNumberArray = cardNumber.split("");
        String formattedNumber = "";
        // The comparison is case-sensitive, matching the "AmericanExpress" spelling getCardType
        // returns. split("") gives one digit per element (no leading empty string), so Amex gets
        // dashes after the 4th and 10th digit (indices 3 and 9), other types after every 4th
        // digit, and never after the last element.
        if (cardType.equals("AmericanExpress")) {
            // Example: 123456789012345 as AmericanExpress gives 1234-567890-12345, while
            // 1234567890123456 as any other type gives 1234-5678-9012-3456.
            for (int i=0, j=cardNumberArray.length; i < j; i++) {
                if (i == 3 || i == 9) {
                    formattedNumber += cardNumberArray[i];
                    if (i != cardNumberArray.length - 1) {
                        formattedNumber += "-";
                    }
                }  else {
                    formattedNumber += cardNumberArray[i];
                }
            }
        } else {
            for (int i=0, j=cardNumberArray.length; i < j; i++) {
                if ((i + 1) % 4 == 0) {
                    formattedNumber += cardNumberArray[i];
                    if (i != cardNumberArray.length - 1) {
                        formattedNumber += "-";
                    }
                } else {
                    formattedNumber += cardNumberArray[i];
                }
            }
        }
        return formattedNumber;
    }

    public static String getCardType(String cardNumber) {
        // Prefixes are tried in turn: 4 is visa, 34 or 37 AmericanExpress, 51 to 55 mastercard,
        // and 6011, 622, 64 or 65 discover. Anything else returns the empty string and logs a
        // warning. The returned names are the ones getResourceForCardType and getFormattedNumber
        // compare; for example, 3712 gives AmericanExpress.
        String cardType = "";
        String pattern = "^4";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(cardNumber);
        if (m.find()) {
            cardType = "visa";
        } else {
            pattern = "^(34|37)";
            r = Pattern.compile(pattern);
            m = r.matcher(cardNumber);
            if (m.find()) {
                cardType = "AmericanExpress";
            } else {
                pattern = "^5[1-5]";
                r = Pattern.compile(pattern);
                m = r.matcher(cardNumber);
                if (m.find()) {
                    cardType = "mastercard";
                } else {
                    pattern = "^(6011|622|64|65)";
                    r = Pattern.compile(pattern);
                    m = r.matcher(cardNumber);
                    if (m.find()) {
                        cardType = "discover";
                    } else {
                        Log.w("getCardType", "cardtype not found");
                    }
                }
            }
        }
        return cardType;
    }

	/**
	 * Full-number patterns: visa has 13 or 16 digits, mastercard 16 starting 51 to 55, discover 16
	 * starting 6011 or 65, and amex 15 starting 34 or 37.
	 */
	private static String ptVISA =  "4[0-9]{12}(?:[0-9]{3})?";
	private static String ptMASTER = "5[1-5][0-9]{14}";
	private static String ptDISCOVERY = "6(?:011|5[0-9][0-9])[0-9]{12}";
	private static String ptAMEX = "3[47][0-9]{13}";
	
	public static boolean isValidNumber(String number)
	{
		// Dashes are stripped first, so getFormattedNumber output validates too. The whole string
		// must match one pattern, so extra or missing digits fail; for example, 14 digits starting
		// with 4 fail the visa pattern.
		String ptAggregate = ptVISA + "|" + ptMASTER + "|" + ptDISCOVERY + "|" + ptAMEX;
		
		ptAggregate = ptAggregate + "|" + "3(?:0[0-5]|[68][0-9])[0-9]{11}" + //Diners Club / Carte Blanche
		"|" + "(?:2131|1800|35\\d{3})\\d{11}" ; //JCB
		
		return Pattern.matches("^(?:" + ptAggregate + ")$", number.replace("-", ""));
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{id, expMonth, expYear, cardTail, cardType, cardName});
    }
}
