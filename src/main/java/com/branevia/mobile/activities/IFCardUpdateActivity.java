/*
 * Collects a payment card and its billing details in an Android form, checks them locally, and
 * saves the card through a chain of server calls. The save button runs validate(). Then
 * getPciTokens() fetches one token on a worker thread, saveData() sends the card number with it to
 * a card store on another thread, and savePaymentCard() sends the returned hash and type with the
 * form fields. parseSaveResponse() then finishes the screen with a result. Launch flags decide
 * whether a save-card checkbox shows and whether a PIN reset request comes first, and worker
 * callbacks reach views through runOnUiThread.
 */
package com.branevia.mobile.activities;

import android.Manifest;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ParkerStatus;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ui.ViewUtils;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IFCardUpdateActivity extends IFActivity implements IFActivity.Navigation {
	/**
	 * Intent extra keys read by getIntentData(); each flag defaults to false when the launcher
	 * leaves it out.
	 */
	public static final String IS_RESET_PIN_FLOW = "isResetFlow";
	public static final String MISSING_CARD_ON_FILE = "missingCardOnFile";
	public static final String ADD_NEW_CARD = "addCardFlow";
	public static final String IS_PAYMENT_FLOW = "paymentFlow";
	/**
	 * The year spinner holds the current year through the current year plus this value, both ends
	 * included, so it has 16 entries.
	 */
	private static final int YEARS_AHEAD = 15;


	private TextView pinResetText, viewHeader;
	private Spinner monthSpinner, yearSpinner, stateSpinner;
	private EditText nameOnCardTextBox, addressLine1TextBox, addressLine2TextBox, cityTextBox, billingZipTextBox, cardNumberTextBox, cvvTextBox, friendlyName;
	private LinearLayout fullBillingAddressLayout, ccIcons;

	private CheckBox saveCardBox;

	private boolean addCardFlow, isPaymentFlow, missingCardOnFile;
	private OperatorSettings operatorSettings;
	private TextView spacer;


	/**
	 * Shared dialog used for the PIN reset prompt; its OK listener dismisses it after starting the
	 * reset request.
	 */
	private IFDialogue dialogue;
	private String cardId;
	private ImageView cardIcon;

	/**
	 * Written from the reset-pin response on a worker thread and read again inside the UI runnable
	 * that shows the card tail.
	 */
	boolean newCardOK = false;

	private List<String> months; 
	private ArrayAdapter<String> monthsAdapter;
	private ArrayAdapter<Integer> yearsAdapter;
	private List<String> states;
	private ArrayAdapter<String> stateAdapter;
	/**
	 * True when launched for a PIN reset. It hides the save checkbox, is sent with the saved card,
	 * and makes a successful save end in onSuccessfulCardEntry() instead of
	 * onSuccessfulCardSave().
	 */
	boolean resetPinInProgress = false;
	private TextView ccTextMessage;

	/**
	 * Intent flags must be read before initComponents(), since it uses isPaymentFlow and
	 * resetPinInProgress to pick the header and checkbox visibility. In the reset flow the reset
	 * request only starts once the user taps OK on the alert.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_if_card_update);

		getIntentData();
		initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY, IFToolBox.getString(this,R.string.cau_add_window_title), IFToolBox.getString(this,R.string.save), false, this);
		setAppearance(APPEAR_SLIDE);
		initComponents();


		if(resetPinInProgress){
			hideRightIcon();
			IFToolBox.showAlertDialog(this, dialogue, 
					StringUtil.getString(R.string.lw_reset_pin_title), 
					StringUtil.getString(R.string.lw_reset_pin_message), 
					StringUtil.getString(R.string.ok), 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							initiatePinReset();
							dialogue.dismiss();
						}
					}
					);
			
		}
		/**
		Run time permission request for the camera
		 **/
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, IFToolBox.PERMISSION_REQUEST);

	}



	/**
	 * Copies the four boolean launch flags into fields; a missing extra reads as false, so a
	 * launch without extras is treated as an ordinary card entry.
	 */
	private void getIntentData(){
		Intent launcher = getIntent();
		addCardFlow = launcher.getBooleanExtra(ADD_NEW_CARD, false);
		missingCardOnFile = launcher.getBooleanExtra(MISSING_CARD_ON_FILE, false);
		isPaymentFlow = launcher.getBooleanExtra(IS_PAYMENT_FLOW, false);
		resetPinInProgress = launcher.getBooleanExtra(IS_RESET_PIN_FLOW, false);
	}

	private void initComponents() {
		operatorSettings = IFToolBox.getOperatorSettings(this);
		dialogue = getDefaultIFDialogue();

		/**
		 * Views
		 */
		pinResetText = (TextView) findViewById(R.id.pinResetText);
		pinResetText.setVisibility(View.GONE);
		fullBillingAddressLayout = (LinearLayout) findViewById(R.id.fullBillingAddressLayout);
		ccIcons = (LinearLayout) findViewById(R.id.ccIcons);
		ccTextMessage = (TextView) findViewById(R.id.ccTextMessage);

		// Any value other than 0 leaves the scan button visible.
		if(operatorSettings.getCardScanEnabled() == 0){  // 1 for enabled, 0 for disabled
			findViewById(R.id.card_io_button).setVisibility(View.GONE);
		}

		cardNumberTextBox = (EditText) findViewById(R.id.cardNumberTextBox);
		cardIcon = (ImageView) findViewById(R.id.cardIcon);
		monthSpinner = (Spinner) findViewById(R.id.monthSpinner);
		yearSpinner = (Spinner) findViewById(R.id.yearSpinner);
		saveCardBox = (CheckBox) findViewById(R.id.saveCardBox);

		nameOnCardTextBox = (EditText) findViewById(R.id.nameOnCardTextBox);
		addressLine1TextBox = (EditText) findViewById(R.id.addressLine1TextBox);
		addressLine2TextBox = (EditText) findViewById(R.id.addressLine2TextBox);
		cityTextBox = (EditText) findViewById(R.id.cityTextBox);
		stateSpinner = (Spinner) findViewById(R.id.stateSpinner);
		billingZipTextBox = (EditText) findViewById(R.id.zipCodeTextBox);
		cvvTextBox = (EditText) findViewById(R.id.cvvTextBox);

		/* Set hint and change input type for US */
		billingZipTextBox.setHint(StringUtil.getString(R.string.cau_zip_hint_text));
		// Only the "US" country code switches the zip box to numeric input; other countries keep
		// the input type from the layout.
		if (operatorSettings.getCountryCode().equals("US"))
			billingZipTextBox.setRawInputType(InputType.TYPE_CLASS_NUMBER); 


		/* Set form fields to listen for changes */
		nameOnCardTextBox.addTextChangedListener(onBillingAddressField);
		addressLine1TextBox.addTextChangedListener(onBillingAddressField);
		cityTextBox.addTextChangedListener(onBillingAddressField);
		billingZipTextBox.addTextChangedListener(onBillingAddressField);
		cardNumberTextBox.addTextChangedListener(onBillingAddressField);

		spacer = (TextView) findViewById(R.id.spacer);
		billingZipTextBox.addTextChangedListener(onZipChangeListener);

		viewHeader = getTitleBarTextView();
		friendlyName = (EditText) findViewById(R.id.cardNameTextBox);

		cardNumberTextBox.addTextChangedListener(onCardTextChangeListener);

		/* Month, Year & State (Spinners) */
		populateMonthSpinner();
		populateYearSpinner();
		populateStateSpinner();

		designElements();

		enableBottomBarButton(); // Make sure that save button doesnt get disabled

		fullBillingAddressLayout.setVisibility(operatorSettings.isFullBillingaddressEnabled() ? View.VISIBLE : View.GONE);

		// Show / Hide Zip Code / Spacer
		if(operatorSettings.isZipEnabled() == 1) 	{ // 1 for enabled, 0 for disabled
			billingZipTextBox.setVisibility(View.VISIBLE); 
			spacer.setVisibility(View.VISIBLE); 
		}
		else {		
			billingZipTextBox.setVisibility(View.GONE); 
			spacer.setVisibility(View.GONE); 
		}

		cvvTextBox.setVisibility(operatorSettings.getCvvEnabled() == 1 ? View.VISIBLE : View.GONE);

		// Do not allow to save card if we are in reset pin or adding new card flow.
		if(operatorSettings.getSaveCardEnabled() == 1 && isPaymentFlow && !resetPinInProgress)  // 1 for enabled, 0 for disabled
			saveCardBox.setVisibility(View.VISIBLE);

		// We are either in resetting pin or adding a new card.
		// Change the flow text on top.
		else {
			// Reached when saving cards is switched off, the launch is not a payment flow, or a
			// PIN reset is running.
			viewHeader.setText(StringUtil.getString(R.string.cau_window_title));
			saveCardBox.setVisibility(View.GONE);
		}

		// With a configured list, one icon per named type is drawn. With no list, a text message
		// shows instead, and validate() accepts every card type.
		if(operatorSettings.getAcceptedCardTypes() != null){
			ccIcons.setVisibility(View.VISIBLE);
			ccTextMessage.setVisibility(View.GONE);
			ccIcons.removeAllViews();
			for(int i = 0; i < operatorSettings.getAcceptedCardTypes().length; i++) {
				String card = operatorSettings.getAcceptedCardTypes()[i];
				ImageView cardTypeImageView = new ImageView(getApplicationContext());
				// Icons are square at a seventh of the screen width, so a 1080 px wide screen
				// gives 154 px icons. Every icon after the first gets a 20 px left margin.
				int cardSize = (getApplicationContext().getResources().getDisplayMetrics().widthPixels) / 7;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(cardSize, cardSize);
				if(i > 0)
					layoutParams.leftMargin = 20;
				cardTypeImageView.setLayoutParams(layoutParams);
				// Names are matched ignoring case. A name matching none of the four still adds an
				// ImageView with no image, which takes up space in the row.
				if (card.equalsIgnoreCase("visa"))
					cardTypeImageView.setImageResource(R.drawable.card_visa);
				else if (card.equalsIgnoreCase("discover"))
					cardTypeImageView.setImageResource(R.drawable.card_discover);
				else if (card.equalsIgnoreCase("mastercard"))
					cardTypeImageView.setImageResource(R.drawable.card_mastercard);
				else if (card.equalsIgnoreCase("AmericanExpress"))
					cardTypeImageView.setImageResource(R.drawable.card_amex);
				ccIcons.addView(cardTypeImageView);
			}
		}else{
			ccIcons.setVisibility(View.GONE);
			ccTextMessage.setVisibility(View.VISIBLE);
		}

		// Default result, so leaving the screen any way other than a successful save reports
		// RESULT_CANCELED to the caller.
		setResult(RESULT_CANCELED);
	}

	/**
	 * Shows the loader and calls the reset-PIN start endpoint off the UI thread with the stored
	 * parker id, session key and verification key. parseInitiationResponse() then runs on that
	 * same worker thread.
	 */
	private void initiatePinReset() {
		showLoader(StringUtil.getString(R.string.loading) + "...");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				APIResponse response = API.beginResetPinProcess(ApplicationSettings.getParkerId(IFCardUpdateActivity.this), ApplicationSettings.getSessionKey(IFCardUpdateActivity.this), ApplicationSettings.getVerificationKey(IFCardUpdateActivity.this));
				parseInitiationResponse(response);
			}
		});
		t.start();
	}


	/**
	 * Runs on the worker thread. Status 200 reads cardid and newCardOk from data. When newCardOk
	 * is false, the card tail from data.cardDetails is formatted into the reset text on the UI
	 * thread. Status 404 and every other status close the screen through navigateBack(). A parse
	 * error or a null body logs and shows the API error.
	 */
	private void parseInitiationResponse(APIResponse response) {
		JSONObject jsonResponse = response.response;
		if(jsonResponse != null){
			try {
				int status = jsonResponse.getInt("status");
				switch(status) {
				case 200 : {
					JSONObject data = jsonResponse.getJSONObject("data");
					cardId = data.optString("cardid",null);
					newCardOK = data.optBoolean("newCardOk", false);

					if(newCardOK) {
						cancelLoader();
					}else {
						// getJSONObject throws when cardDetails is absent, which sends control to
						// the JSONException branch and shows the API error.
						final String tail =  data.getJSONObject("cardDetails").optString("tail");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Display the reset text with the card tail.
								if(newCardOK) {
									pinResetText.setVisibility(View.GONE);
								} else {
									pinResetText.setText(String.format(StringUtil.getString(R.string.cau_pinreset_text), tail));
									pinResetText.setVisibility(View.VISIBLE);
								}
								cancelLoader();
							}
						});
					}
					break;
				}
				case 404: {
					cancelLoader();
					navigateBack();
					break;
				}

				default: {
					cancelLoader();
					navigateBack();
					break;
				}
				}
			} catch (JSONException ex) {
				cancelLoader();
				PLog.e("Error : " + ex.getMessage());
				showError(ERROR_API);				
			}
		}else {
			cancelLoader();
			PLog.e("Error : Initiation response came null");
			showError(ERROR_API);
		}
	}

	/**
	 * The button stays disabled while the request chain runs. The failure handlers further down
	 * re-enable it, and success finishes the activity.
	 */
	private void onSaveButtonClick(){
		disableBottomBarButton(); // Prevent double tap
		if(validate())
			getPciTokens();
		else
			enableBottomBarButton();
	}


	/**
	 * Check if the fields are formatted properly or not. Only then we send it to tokenize.
	 * Validate the expiration of the card, 
	 * Validate against acceptable card list from operator. (dont accept UnionPay, Diners etc etc)
	 * @return true if all fields are valid
	 */
	private boolean validate(){
		// Checks run in a fixed order: card number, accepted type, expiry, CVV, zip, then the full
		// billing address fields. The first failure shows its own dialog or toast and returns
		// false. The expiry month is the spinner position plus one, so January at position 0
		// becomes "1".
		String cardNumber = cardNumberTextBox.getText().toString();
		String expiryMonth = "" + (monthSpinner.getSelectedItemPosition() + 1);
		String expiryYear = yearSpinner.getSelectedItem().toString();
		String nameOnCard = nameOnCardTextBox.getText().toString();
		String addressLine1 = addressLine1TextBox.getText().toString();
		String city = cityTextBox.getText().toString();
		String billingZip = billingZipTextBox.getText().toString();
		
		boolean requiredFieldsEmpty = false;

		Calendar c = Calendar.getInstance();

		if(PaymentCard.isValidNumber(cardNumber)) {
			// Without an accepted-types list every type is accepted, as the screen's text says.
			boolean canBeAccepted = operatorSettings.getAcceptedCardTypes() == null;
			String cardType = PaymentCard.getCardType(cardNumber);
			// The loop condition tests canBeAccepted first, so a null list is never dereferenced.
			// Otherwise the loop stops at the first name equal to the detected type, ignoring
			// case.
			for (int i=0;!canBeAccepted && i<operatorSettings.getAcceptedCardTypes().length;i++) {
				String card = operatorSettings.getAcceptedCardTypes()[i];
				if (card.equalsIgnoreCase(cardType)) {
					canBeAccepted = true;
					break;
				}
			}
			if (!canBeAccepted) {
				// The accepted-types text gets a space after each comma, so "visa,mastercard" is
				// shown as "visa, mastercard".
				IFToolBox.showAlertDialog(
						this,
						getDefaultIFDialogue(),
						StringUtil.getString(R.string.cpa_card_not_accepted_title),
						String.format(StringUtil.getString(R.string.cpa_card_not_accepted), operatorSettings.getAcceptedCards().replaceAll(",", ", ")),
						StringUtil.getString(R.string.ok),
						null
						);
				return false;
			}
			else if(Integer.parseInt(expiryYear) <= c.get(Calendar.YEAR) && Integer.parseInt(expiryMonth) < c.get(Calendar.MONTH) + 1) {
				PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.pa_expiration_off), PToaster.ToastType.ERROR);
				return false;
			}

			else if(operatorSettings.getCvvEnabled() == 1 && cvvTextBox.getText().toString().length() < 3) {
				IFToolBox.showAlertDialog(
						this, 
						getDefaultIFDialogue(),					
						StringUtil.getString(R.string.pa_invalid_cvv_title), 
						StringUtil.getString(R.string.pa_cvv_required), 
						StringUtil.getString(R.string.ok)
						,null
						);
				return false;
			}
			else if(operatorSettings.isZipEnabled() == 1 && billingZip.length() < 5) {
				IFToolBox.showAlertDialog(
						this, 
						getDefaultIFDialogue(),					
						StringUtil.getString(R.string.pa_invalid_zip_title), 
						StringUtil.getString(R.string.pa_zip_required), 
						StringUtil.getString(R.string.ok),
						null
						);
				return false;
			}
			
			// Required fields check.
			if (operatorSettings.isFullBillingaddressEnabled() && 
					(nameOnCard.length() < 1 || addressLine1.length() < 1 || city.length() < 1 || (operatorSettings.isZipEnabled() == 1 && billingZip.length() < 1 ))) {
				requiredFieldsEmpty = true;
			}
			
			if (requiredFieldsEmpty) {
				PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.activity_payment_required_fields), PToaster.ToastType.ERROR);
				return false;
			}
			
			// ALL IS VALID HERE
		} else {
			IFToolBox.showAlertDialog(
					this, 
					getDefaultIFDialogue(),					
					StringUtil.getString(R.string.pa_invalid_card_title), 
					StringUtil.getString(R.string.pa_invalid_card_error), 
					StringUtil.getString(R.string.ok)
					,null
					);
			return false;
		}
		return true;
	} // END OF validate()


	/**
	 * Asks the server for one PCI token (count "1") with the session key on a new thread. The
	 * loader shown here is cleared by later steps in the chain.
	 */
	private void getPciTokens(){
		showLoader(StringUtil.getString(R.string.saving) + "...");
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				APIResponse response = API.getPciTokens("1", ApplicationSettings.getSessionKey(IFCardUpdateActivity.this));
				parsePciTokenResponse(response);
			}
		});
		t.start();
	}

	/**
	 * Takes the first string of data.tokens and passes it to saveData(), still on this worker
	 * thread. A missing field or a null body goes to saveFailed(), which re-enables the save
	 * button.
	 */
	private void parsePciTokenResponse(APIResponse response) {
		JSONObject jsonResponse = response.response;
		if(jsonResponse != null){
			try {
				JSONObject data = jsonResponse.getJSONObject("data");
				String token = (String) data.getJSONArray("tokens").get(0);
				// Send these tokens to our API server				
				saveData(token);
			} catch (JSONException e) {
				cancelLoader();
				saveFailed();
			}
		} else {
			saveFailed();
		}
	}	


	/**
	 * Reads the card number text on the calling thread before starting the next worker. The text
	 * is sent as displayed, with whatever formatting the card watcher applied, together with the
	 * token.
	 */
	private void saveData(final String token){
		final String cardNumber = cardNumberTextBox.getText().toString();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				APIResponse response = API.savePaymentCardToCardStore(cardNumber, token, ApplicationSettings.getSessionKey(IFCardUpdateActivity.this));
				parseSaveDataResponse(response);
			}
		});
		t.start();
	}


	/**
	 * Status 200 parses data from a string holding JSON, then hands cardhash and cardtype to
	 * savePaymentCard(), which continues on this same thread. Other statuses clear the loader: 404
	 * shows the invalid-card dialog, any other shows a technical error, and the save button is
	 * re-enabled.
	 */
	private void parseSaveDataResponse(APIResponse response) {
		JSONObject jsonResponse = response.response;
		try {
			if(jsonResponse != null) {
				int status = jsonResponse.getInt("status");
				switch(status) {
				case 200: {
					JSONObject data = new JSONObject(jsonResponse.getString("data"));
					String cardHash = data.getString("cardhash");				
					String cardType = data.getString("cardtype");				
					savePaymentCard(cardHash, cardType);
					break;
				}
				default: {
					cancelLoader();
					if(status == 404)
						IFToolBox.showAlertDialog(
								this, 
								getDefaultIFDialogue(),
								StringUtil.getString(R.string.pa_invalid_card_title), 
								StringUtil.getString(R.string.pa_invalid_card_error), 
								StringUtil.getString(R.string.ok) 
								, null
								);
					else
						showError(ERROR_TECHNICAL);
					runOnUiThread(new Runnable() {
						public void run() {
							enableBottomBarButton();
						}
					});
					break;
				}
				}
			} else {
				saveFailed();
			}
		} catch (JSONException e) {
			cancelLoader();
			saveFailed();
		}
	}

	/** Shows the save error and lets save be tapped again. */
	private void saveFailed() {
		showError(ERROR_TECHNICAL);
		runOnUiThread(new Runnable() {
			public void run() {
				enableBottomBarButton();
			}
		});
	}

	/**
	 * Makes the final save call synchronously on the card-store worker thread. The token parameter
	 * carries the card hash, and only the last four digits of the number are sent, so
	 * "1234-5678-9012-3456" becomes "1234567890123456" with tail "3456". cardNotSaved is the
	 * inverse of the checkbox, so an unticked box sends true.
	 */
	private void savePaymentCard(String token, final String cardType) {
		// Token + ExpiryMonth + ExpiryYear
		String cardNumber = cardNumberTextBox.getText().toString();
		cardNumber = cardNumber.replace("-", "");
		final String cardTail = cardNumber.substring(cardNumber.length() - 4);			
		final String expiryMonth = "" + (monthSpinner.getSelectedItemPosition() + 1);
		final String expiryYear = yearSpinner.getSelectedItem().toString();			
		final String cvv = cvvTextBox.getText().toString();
		final String billingZip = billingZipTextBox.getText().toString();
		final boolean cardNotSaved = !saveCardBox.isChecked();
		

		/* 
		 * Billing address details sent along with the card.
		 */
		final String nameOnCard = nameOnCardTextBox.getText().toString();
		final String addressLine1 = addressLine1TextBox.getText().toString();
		final String addressLine2 = addressLine2TextBox.getText().toString();
		final String city = cityTextBox.getText().toString();
		final String state = stateSpinner.getSelectedItem().toString();
		
		final String cardName = friendlyName.getText().toString();
		APIResponse response = API.savePaymentCard(
				ApplicationSettings.getParkerId(this),
				token, // cardHash
				expiryMonth,
				expiryYear,
				cardType, 
				cardTail,
				billingZip,
				cvv,
				nameOnCard,
				addressLine1,
				addressLine2,
				city,
				state,
				resetPinInProgress,
				cardNotSaved,
				cardName,
				ApplicationSettings.getSessionKey(this), 
				ApplicationSettings.getVerificationKey(this),
				true);
		parseSaveResponse(response);
	}



	/**
	 * Clears the loader first, so the branches below only restore the button or finish. Status 200
	 * invalidates the payment info held by Parker and Cart, stores any returned paymentmethods,
	 * then ends by flow.
	 */
	private void parseSaveResponse(APIResponse response) {
		final JSONObject jsonResponse = response.response;
		cancelLoader();
		if(jsonResponse != null){
			try {
				int status = jsonResponse.getInt("status");
				switch (status) {
				case 200 : {
					Gson gson = IFToolBox.newGson();
					Parker.invalidatePaymentInfo();
					Cart.invalidatePaymentInfo();

					/* Updating PaymentsMethods */
					JSONObject data = response.response.optJSONObject("data");
					if (data != null) {
						JSONObject pm = data.optJSONObject("paymentmethods");
						if (pm != null) {
							// The paymentmethods object is passed through its string form so Gson
							// can map it onto ParkerStatus.PaymentMethods.
							ParkerStatus.PaymentMethods paymentMethods = gson.fromJson(pm.toString(), ParkerStatus.PaymentMethods.class);
							Parker.storePaymentsMethod(gson,paymentMethods);
						}
					}

					// cardid is null when data or the field is missing. The looked-up card is only
					// put into the result intent when it is non-null.
					String cardid = data != null ? data.optString("cardid", null) : null;
					if (resetPinInProgress)
						onSuccessfulCardEntry();
					else
						onSuccessfulCardSave(Parker.getCardByID(cardid, false));
					
					break;
				}
				default : {
					// getInt throws when errorcode is absent, which lands in the catch below and
					// still re-enables the button.
					final int errorcode = jsonResponse.getInt("errorcode");
					runOnUiThread(new Runnable() {
						public void run() {
							handleErrorCode(errorcode);
							enableBottomBarButton();
						}
					});
					break;
				}
				}
			} catch (JSONException ex) {
				PLog.e("parseSaveResponse :: " + ex.getMessage());
				showError(ERROR_API);
				enableBottomBarButton();
			}
		}else {
			PLog.e("parseSaveResponse came null!");
			showError(ERROR_API);
			enableBottomBarButton();
		}
	}

	/**
	 * Posts to the UI thread because it is reached from the worker thread. Result code 100, rather
	 * than RESULT_OK, tells the caller the card was entered during a PIN reset.
	 */
	private void onSuccessfulCardEntry(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setResult(100);
				PToaster.makeToast(
						IFCardUpdateActivity.this, 
						(ViewGroup) getWindow().getDecorView(), 
						StringUtil.getString(R.string.info_first_new_pin), 
						PToaster.ToastType.SUCCESS
						);
				finish();
			}
		});
	}

	/**
	 * Returns RESULT_OK with the card under the "card" extra only when Parker found it, so callers
	 * must allow the extra to be absent.
	 */
	private void onSuccessfulCardSave(final PaymentCard card){			
		PToaster.makeToast(
				this, 
				(ViewGroup) getWindow().getDecorView(), 
				StringUtil.getString(R.string.pa_success_message),
				PToaster.ToastType.SUCCESS
				);	
		Intent data = new Intent();
		if(card != null)
			data.putExtra("card", card);
		setResult(RESULT_OK, data);
		finish();								
	}

	/**
	 * Maps error codes from a failed save to dialogs that share the invalid-card title: 103 gets
	 * the invalid-card text, 104 the AMEX text and 205 the active-session text. Any other code
	 * gets the generic API error.
	 */
	private void handleErrorCode(int errorCode) {
		switch(errorCode) {
		case 103:  //Invalid Card
			IFToolBox.showAlertDialog(this, getDefaultIFDialogue(), 
					StringUtil.getString(R.string.pa_invalid_card_title), 
					StringUtil.getString(R.string.pa_invalid_card_error), 
					StringUtil.getString(R.string.ok),
					null
					);
			break;
		case 104:  //AMEX Card
			IFToolBox.showAlertDialog(this, getDefaultIFDialogue(), 
					StringUtil.getString(R.string.pa_invalid_card_title), 
					StringUtil.getString(R.string.pa_amex_error_message), 
					StringUtil.getString(R.string.ok), 
					null
					);
			break;
		case 205:
			IFToolBox.showAlertDialog(this, getDefaultIFDialogue(), 
					StringUtil.getString(R.string.pa_invalid_card_title), 
					StringUtil.getString(R.string.pa_active_session_error), 
					StringUtil.getString(R.string.ok), 
					null
					);
			break;
		default :{
			showError(ERROR_API);
			break;
		}
		}
	}

	/**
	 * Handles only request code 117, the code initiateCardScan() uses. A scan fills the number,
	 * the expiry spinners (month minus one gives the position, the year is found by its adapter
	 * position), the postal code if present, and a friendly name of card type plus last four
	 * digits. The logged text uses the redacted number and only the CVV length.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 117) {
			String resultDisplayStr;
			if (data != null && data.hasExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT)) {
				CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

				// Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
				resultDisplayStr = "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

				cardNumberTextBox.setText(scanResult.getFormattedCardNumber());

				if (scanResult.isExpiryValid()) {
					resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
					monthSpinner.setSelection(scanResult.expiryMonth - 1);
					yearSpinner.setSelection(yearsAdapter.getPosition(scanResult.expiryYear));
				}

				if (scanResult.cvv != null) {
					// Never log or display a CVV
					resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
				}

				if (scanResult.postalCode != null) {
					resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
					billingZipTextBox.setText(scanResult.postalCode);

				}
				setFriendlyName(scanResult.getCardType() + "-" + scanResult.getLastFourDigitsOfCardNumber());
				PLog.i("CARD TYPE :: "+scanResult.getCardType());
			}
			else {
				resultDisplayStr = "Scan was canceled.";
			}
			PLog.i("SCAN RESULT :: "+resultDisplayStr);
		}
	}

	/* Method for complete billing address fields Showing*/
	private void changeTextBack(){  
		String billingZip = billingZipTextBox.getText().toString();
		String nameOnCard = nameOnCardTextBox.getText().toString();
		String addressLine1 = addressLine1TextBox.getText().toString();
		String city = cityTextBox.getText().toString();
		String cardNumber = cardNumberTextBox.getText().toString();
		
		if (operatorSettings.isFullBillingaddressEnabled()) {
			if (nameOnCard.length() > 0) {
				// Here needs any other functionality..
			}
			if (addressLine1.length() > 0) {
				// Here needs any other functionality..
			}
			if (city.length() > 0) {
				// Here needs any other functionality..
			}
			if (billingZip.length() > 0) {
				// Here needs any other functionality..
			} 
			if (cardNumber.length() > 0) {
				// Here needs any other functionality..
			} 
			
		}
	}

	private void setFriendlyName(String str){
		friendlyName.setText(str);
	}

	/**
	 * The switch is case-sensitive, unlike the icon row in initComponents(). Any other type,
	 * including "", clears the icon.
	 */
	private void putCardIcon(String cardType) {
		switch (cardType) {
		case "mastercard":
			cardIcon.setImageResource(R.drawable.card_mastercard);
			break;
		case "visa":
			cardIcon.setImageResource(R.drawable.card_visa);
			break;
		case "discover":
			cardIcon.setImageResource(R.drawable.card_discover);
			break;
		case "AmericanExpress":
			cardIcon.setImageResource(R.drawable.card_amex);
			break;
		default:
			cardIcon.setImageDrawable(null);
			break;
		}
	}

	/**
	 * Hides the keyboard once the zip has exactly 5 characters that isNumeric() accepts, so
	 * "12345" hides it but "1234a" does not.
	 */
	private void hideKeyboardAfterZip()
	{
		if (billingZipTextBox.getText().length() == 5 && isNumeric(billingZipTextBox.getText().toString())) {
			ViewUtils.hideSoftKeyboard(this);
		}
	}

	/**
	 * Accepts an optional sign, digits, an optional point and at least one digit at the end, so
	 * "12345", "-3" and ".5" pass while "" and "5." fail.
	 */
	public boolean isNumeric(String str) {
		return str.matches("[-+]?\\d*\\.?\\d+");
	}

	/**
	 * Runs the same check in onTextChanged and afterTextChanged, so one edit can call
	 * hideKeyboardAfterZip() twice.
	 */
	TextWatcher onZipChangeListener = new TextWatcher() {		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	
			hideKeyboardAfterZip();
		}		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}		
		@Override
		public void afterTextChanged(Editable s) {
			hideKeyboardAfterZip();
		}
	};

	TextWatcher onCardTextChangeListener = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		// The watcher removes itself before setText() and re-adds itself after, because setText
		// would otherwise call afterTextChanged again and recurse. Only digits are kept and
		// formatted for the detected type, and the cursor moves to the end.
		@Override
		public void afterTextChanged(Editable s) {
			if (s != null && s.length() > 0) {
				cardNumberTextBox.removeTextChangedListener(this);
				String input = s.toString();
				String numericStr = keepNumbersOnly(input);
				String cardType = PaymentCard.getCardType(numericStr);

				String formattedNumber = PaymentCard.getFormattedNumber(numericStr,cardType);

				cardNumberTextBox.setText(formattedNumber);
				cardNumberTextBox.setSelection(cardNumberTextBox.length());

				/* Update icon */
				putCardIcon(cardType);

				// With a known type and 15 or more digits, the friendly name becomes the type with
				// a capital first letter plus the last four digits, so type "visa" ending 3456
				// gives "Visa-3456". The non-empty type keeps substring(0, 1) in range. Otherwise
				// the name field is cleared, which also wipes a name the user typed.
				if (!cardType.equals("") && numericStr.length() >= 15){
					String plainCardNumber = cardNumberTextBox.getText().toString().replace("-","");
					String cardLastDigits = plainCardNumber.substring(plainCardNumber.length()-4);
					String caps = PaymentCard.getCardType(numericStr);
					caps =  caps.substring(0, 1).toUpperCase() + caps.substring(1);
					friendlyName.setText(caps + "-" + cardLastDigits);
				}
				else friendlyName.getText().clear();
				cardNumberTextBox.addTextChangedListener(this);
			}
		}
	};

	TextWatcher onBillingAddressField = new TextWatcher() {	
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {	
			changeTextBack();
		}		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}		
		@Override
		public void afterTextChanged(Editable s) {
			changeTextBack();
		}
	};

	/**
	 * Strips everything but ASCII digits, so "1234-5678 9" becomes "123456789".
	 */
	private String keepNumbersOnly(CharSequence s) {
		return s.toString().replaceAll("[^0-9]","");
	}

	public void onPrivacyClick(View v) {
		Intent intent = new Intent(this, IFPrivacyActivity.class);
		startActivity(intent);
	}

	/**
	 * Without camera permission it only asks and returns, so the user must tap again after
	 * granting it. The scan requires an expiry date and skips the CVV and postal code.
	 */
	public void initiateCardScan(View v) {
		if (!IFToolBox.hasPermission(this, Manifest.permission.CAMERA)) {
			IFToolBox.requestPermission(this, Manifest.permission.CAMERA, 
					true, StringUtil.getString(R.string.if_permission_camera));
			PLog.i("No camera permission. Requested and Returning.");
			return;
		}

		if (!CardIOActivity.canReadCardWithCamera()) {
			PLog.i("Card.io :: Camera not supported");
			PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.if_cardio_unsupported), PToaster.ToastType.WARNING);
			return;
		}

		Intent scanIntent = new Intent(this, CardIOActivity.class);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
		scanIntent.putExtra(CardIOActivity.EXTRA_SCAN_EXPIRY, true); // prompt user to scan expiration date
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
		scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

		// The request code is only used within this activity.
		startActivityForResult(scanIntent, 117);
		PLog.e("CardIO called!");
	}

	/**
	 * List order matters: validate() and savePaymentCard() turn the selected position into the
	 * month number by adding one.
	 */
	private void populateMonthSpinner() {
		months = Arrays.asList("JANUARY,FEBRUARY,MARCH,APRIL,MAY,JUNE,JULY,AUGUST,SEPTEMBER,OCTOBER,NOVEMBER,DECEMBER".split(","));
		monthsAdapter = new ArrayAdapter<String>(this, R.layout.transit_spinner_row, R.id.spinnerRow, months);
		monthsAdapter.setDropDownViewResource(R.layout.dropdown_row);
		monthSpinner.setAdapter(monthsAdapter);
	}

	/**
	 * The list starts at the current year, so an earlier year cannot be picked at all.
	 */
	private void populateYearSpinner() {
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		List<Integer> yearsList = buildNumberList(currentYear, currentYear + YEARS_AHEAD);
		yearsAdapter = new ArrayAdapter<Integer>(this, R.layout.transit_spinner_row, R.id.spinnerRow, yearsList);
		yearsAdapter.setDropDownViewResource(R.layout.dropdown_row);
		yearSpinner.setAdapter(yearsAdapter);
	}

	/**
	 * Fifty two-letter codes in alphabetical order. The selected text is sent as the billing state
	 * even when the full billing address is hidden.
	 */
	private void populateStateSpinner() {
		 states = Arrays.asList("AK,AL,AR,AZ,CA,CO,CT,DE,FL,GA,HI,IA,ID,IL,IN,KS,KY,LA,MA,MD,ME,MI,MN,MO,MS,MT,NC,ND,NE,NH,NJ,NM,NV,NY,OH,OK,OR,PA,RI,SC,SD,TN,TX,UT,VA,VT,WA,WI,WV,WY".split(","));
		 stateAdapter = new ArrayAdapter<String>(this, R.layout.spinner_row, R.id.spinnerRow, states);
		 stateAdapter.setDropDownViewResource(R.layout.dropdown_row);
		 stateSpinner.setAdapter(stateAdapter);
	}
	
	
	private void designElements() {
		Typeface fontNormal = ViewUtils.getDefaultTypeFace(getApplicationContext());

		cardNumberTextBox.setTypeface(fontNormal);
		nameOnCardTextBox.setTypeface(fontNormal);

		// Payment & Save Card
		addressLine1TextBox.setTypeface(fontNormal);
		addressLine2TextBox.setTypeface(fontNormal);

		cityTextBox.setTypeface(fontNormal);
		billingZipTextBox.setTypeface(fontNormal);
		cvvTextBox.setTypeface(fontNormal);
		friendlyName.setTypeface(fontNormal);
		saveCardBox.setTypeface(fontNormal);
	}
	
	/**
	 * Both ends are included; a start greater than the end gives an empty list.
	 */
	private List<Integer> buildNumberList(int start, int end) {
		List<Integer> numberList = new ArrayList<Integer>();
		for (int i=start; i<= end; ++i) {
			numberList.add(i);
		}
		return numberList;
	}


	/**
	 * Also called for status 404 and other statuses in the PIN reset response, so a failed reset
	 * start closes the screen as cancelled.
	 */
	@Override
	public void navigateBack() {
		PLog.i("Navigating back from card screen");
		setResult(RESULT_CANCELED);
		finish();	
	}



	/**
	 * 
	 * IF ACTIVITY NAVIGATION IMPLEMENTATIONS
	 * 
	 */

	@Override
	public void onBackIconClicked() {
		navigateBack(); 
	}

	@Override
	public void onMenuIconClicked() {		
	}

	@Override
	public void onCartIconClicked() {
	}


	/**
	 * The bottom bar button, which onCreate() labels as save through initUI().
	 */
	@Override
	public void onButtonClicked() {
		onSaveButtonClick();
	}



}
