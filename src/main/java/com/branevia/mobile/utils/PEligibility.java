/*
 * Holds one row of an eligibility list, which is either a header built from a name or a record
 * parsed from a JSON object. The JSON constructor copies string fields, mapping absent or
 * JSON-null keys to null. When discount_details is an object, it also unpacks type_name and rate
 * from it. loadImage downloads the verification-type logo on a background task. When the bitmap
 * arrives it is stored on the main thread and the adapter is told to redraw, so rows bound earlier
 * show the logo once it has loaded.
 */
package com.branevia.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.branevia.mobile.adapters.PEligibilityListAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PEligibility {
	
	/**
	 * True only for instances made by the header constructor; rows built from JSON leave it false
	 * and headerName null.
	 */
	private boolean isHeader;
	private String headerName;
	private String verification_type_logo_url;
	private String verification_description;
	private String identifier;
	private String default_value;
	private String verification_id;
	private String partner_name;
	private String partner_logo_url;
	private String valid_from;
	private String valid_to;
	private String signup_instruction;
	private Bitmap partner_logo;//from partner_logo_url
	/**
	 * Null until ImageLoadTask succeeds or setVerificationType_logo is called.
	 */
	private Bitmap verification_type_logo;//from verification_type_logo_url
	private String verification_type_name;
	/**
	 * Raw discount_details value, which is a JSONObject or any other JSON value the key held, such
	 * as a string or an array.
	 */
	private Object discount_details;
	private String type_name;
	private String rate; 
	private JSONObject discount_details_JSON;
	
	/**
	 * Kept so the image task can notify the adapter that shows this row.
	 */
	private PEligibilityListAdapter eligibility_adapter;
	
	public PEligibility(String headerName) {
		this.headerName = headerName;
		this.isHeader = true;
	}
	public PEligibility(JSONObject jsonEligibility) throws JSONException {
		// isNull is true for both a missing key and an explicit JSON null, so either case gives a
		// null field instead of letting getString throw on a missing key.
		this.partner_logo_url = jsonEligibility.isNull("partner_logo")?null:jsonEligibility.getString("partner_logo");
		this.partner_name = jsonEligibility.isNull("partner_name")?null:jsonEligibility.getString("partner_name");
		this.verification_type_logo_url = jsonEligibility.isNull("vt_logo")?null:jsonEligibility.getString("vt_logo");
		this.verification_description = jsonEligibility.isNull("verification_description")?null:jsonEligibility.getString("verification_description");
		this.valid_from = jsonEligibility.isNull("valid_from")?null:jsonEligibility.getString("valid_from");
		this.valid_to = jsonEligibility.isNull("valid_to")?null:jsonEligibility.getString("valid_to");
		this.default_value = jsonEligibility.isNull("default")?null:jsonEligibility.getString("default");
		this.identifier = jsonEligibility.isNull("identifier")?null:jsonEligibility.getString("identifier");
		this.verification_id = jsonEligibility.isNull("verification_id")?null:jsonEligibility.getString("verification_id");
		this.discount_details = jsonEligibility.isNull("discount_details")?null:jsonEligibility.get("discount_details");
		
		// Only an object value yields type_name and rate; for any other value both stay null and
		// discount_details_JSON stays unset.
		if (this.discount_details instanceof JSONObject) {
			discount_details_JSON = (JSONObject)this.discount_details;
			this.type_name = discount_details_JSON.isNull("type_name")?null:discount_details_JSON.getString("type_name");
			this.rate = discount_details_JSON.isNull("rate")?null:discount_details_JSON.getString("rate");
		}
		
		this.signup_instruction  = jsonEligibility.isNull("signup_instruction")?null:jsonEligibility.getString("signup_instruction");
	}
	
	
	
	public Bitmap getPartner_logo() {
		return partner_logo;
	}
	public void setPartner_logo(Bitmap partner_logo) {
		this.partner_logo = partner_logo;
	}	
	
	public String getPartner_logo_url() {
		return partner_logo_url;
	}
	public void setPartner_logo_url(String partner_logo_url) {
		this.partner_logo_url = partner_logo_url;
	}
	
	
	
	public Bitmap getVerificationType_logo() {
		return verification_type_logo;
	}
	public void setVerificationType_logo(Bitmap verification_type_logo) {
		this.verification_type_logo = verification_type_logo;
	}
	public String getVerificationType_logo_url() {
		return verification_type_logo_url;
	}
	public void setVerificationType_logo_url(String verification_type_logo_url) {
		this.verification_type_logo_url = verification_type_logo_url;
	}
	
	public String getPartner_name() {
		return partner_name;
	}
	public void setPartner_name(String partner_name) {
		this.partner_name = partner_name;
	}
	public String getValid_from() {
		return valid_from;
	}
	public void setValid_from(String valid_from) {
		this.valid_from = valid_from;
	}
	public String getValid_to() {
		return valid_to;
	}
	public void setValid_to(String valid_to) {
		this.valid_to = valid_to;
	}
	
	public String getVerification_type_name() {
		return verification_type_name;
	}
	public void setVerification_type_name(String verification_type_name) {
		this.verification_type_name = verification_type_name;
	}
	public String getSignup_instruction() {
		return signup_instruction;
	}
	public void setSignup_instruction(String signup_instruction) {
		this.signup_instruction = signup_instruction;
	}
	public String getVerificationDescription() {
		return verification_description;
	}
	public void setVerificationDescription(String description) {
		this.verification_description = description;
	}
	public String getDefaultValue() {
		return default_value;
	}
	public void setDefaultValue(String defaultValue) {
		this.default_value = defaultValue;
	}
	public String getIdentifier() {
		return identifier;
	}
	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
	
	public String getVerification_id() {
		return verification_id;
	}
	public void setVerification_id(String verification_id) {
		this.verification_id = verification_id;
	}
	public String getHeaderName() {
		return headerName;
	}
	public boolean isHeader() {
		return isHeader;
	}
	public void setType_name(String type) {
		this.type_name = type;
	}
	public Object getDiscount_details() {
		return discount_details;
	}
	public void setDiscount_details(Object discount_details) {
		this.discount_details = discount_details;
	}
	public JSONObject getDiscount_details_JSON() {
		return discount_details_JSON;
	}
	public void setDiscount_details_JSON(JSONObject discount_details_JSON) {
		this.discount_details_JSON = discount_details_JSON;
	}
	public String getType_name() {
		return type_name;
	}
	public void setRate(String rate) {
		this.rate = rate;
	}
	public String getRate() {
		return rate;
	}
	
	
	
	/**
	 * Does nothing for a null or empty URL. Each call starts a new download, so calling it again
	 * for the same row fetches the logo again, and the adapter passed last is the one notified.
	 */
	public void loadImage(PEligibilityListAdapter eligibility_adapter) {
		this.eligibility_adapter = eligibility_adapter;
		if(verification_type_logo_url!=null&&!verification_type_logo_url.equals("")) {
			new ImageLoadTask().execute(this.verification_type_logo_url);
		}
	}
	
	private class ImageLoadTask extends AsyncTask<String, String, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... param) {
			try {
				return (getBitmapFromURL(param[0]));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Runs on the main thread, so the adapter can be notified directly. A null bitmap,
			// from a failed download or from data that could not be decoded, leaves the logo null
			// and is only logged.
			if (bitmap != null) {
				PLog.i("ImageLoadTask", "Successfully loaded image");
				verification_type_logo = bitmap;
				if(eligibility_adapter!=null) {
					eligibility_adapter.notifyDataSetChanged();
				}
			} else {
				PLog.e("ImageLoadTask", "Failed to load image");
			}
		}
		
		/**
		 * Returns null on any IOException, which includes a malformed URL; decodeStream also
		 * returns null when the bytes are not an image.
		 */
		protected Bitmap getBitmapFromURL(String src) {
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				return BitmapFactory.decodeStream(input);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
