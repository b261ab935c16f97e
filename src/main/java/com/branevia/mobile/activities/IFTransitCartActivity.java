/*
 * Runs checkout for the transit cart. Loading reads the stored cart JSON, refreshes the parker's
 * sessions and matches each entry's id to a ticket in the route's fares. It then shows cached
 * rates or asks the server for them. Removing a ticket, entering or removing a validation code, or
 * picking a payment method reruns calculateRates, which writes into Cart and redraws through
 * showRates. Network calls run on plain threads and come back through runOnUiThread, with the
 * bottom button disabled while rates are pending. A successful purchase stores a transaction id,
 * which turns the button into a link to the ticket manager.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFCartItemAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ConfirmationItem;
import com.branevia.mobile.models.Fare;
import com.branevia.mobile.models.ParkerStatus;
import com.branevia.mobile.models.Ticket;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cart: the Cart's tickets (each can be removed), a validation code, the choice to use the
 * tickets now, the fees the server computes for the chosen payment method (stored with
 * Cart.storeRates) and the payment method (IFTransitPaymentMethodActivity). The bottom button buys,
 * after a confirmation and guarded by Cart.shouldTryPurchase; after a purchase it shows the order
 * number and the button leads to the ticket manager with the order ("id", "numberoftickets").
 */
public class IFTransitCartActivity extends IFActivity implements IFActivity.Navigation, IFActivity.Listeners {

	/**
	 * Matched in onActivityResult; results for any other request are ignored.
	 */
	private static final int REQUEST_PAYMENT_METHOD = 120;

	private ListView cartList;
	private View cartContainer, successWrap, checkboxWrap, validationRemove, paymentMode;
	private TextView emptyText, validationLabel, paymentModeText, orderNumber;
	private ImageView paymentModeIcon;
	private LinearLayout feeDetail;
	private CheckBox useTicketsNow;
	private OperatorSettings operatorSettings;

	private IFCartItemAdapter adapter;
	private List<Ticket> tickets = new ArrayList<Ticket>();
	/**
	 * Null until a purchase succeeds; once set, the bottom button opens the ticket manager instead
	 * of buying.
	 */
	private String transactionId;
	private int numberOfTickets;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_if_transit_cart);

		initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY, StringUtil.getString(R.string.info_first_cart_activity_title),
				StringUtil.getString(R.string.info_first_cart_purchase_title), false, this);
		setAppearance(APPEAR_SLIDE);
		operatorSettings = IFToolBox.getOperatorSettings(this);

		cartContainer = findViewById(R.id.info_first_cart_container);
		cartList = (ListView) findViewById(R.id.if_cart_list);
		successWrap = findViewById(R.id.info_first_cart_success_wrap);
		emptyText = (TextView) findViewById(R.id.transit_cart_empty);
		orderNumber = (TextView) findViewById(R.id.if_order_no);
		feeDetail = (LinearLayout) findViewById(R.id.info_first_cart_detail);
		paymentMode = findViewById(R.id.info_first_cart_payment_mode);
		paymentModeIcon = (ImageView) findViewById(R.id.info_first_cart_payment_mode_icon);
		paymentModeText = (TextView) findViewById(R.id.info_first_cart_payment_mode_text);
		validationLabel = (TextView) findViewById(R.id.info_first_cart_validation_label);
		validationRemove = findViewById(R.id.info_first_cart_validation_remove);
		checkboxWrap = findViewById(R.id.info_first_cart_checkbox_wrap);
		useTicketsNow = (CheckBox) findViewById(R.id.useTicketsNow);

		paymentMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choosePaymentMethod();
			}
		});
		validationLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Once a code is applied, tapping the label does nothing; the remove icon is the
				// only way back.
				if (!Boolean.TRUE.equals(Cart.getValidationApplied())) {
					askValidationCode();
				}
			}
		});
		validationRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for rates with no validation code, which is how an applied code is taken
				// off.
				calculateRates(null);
			}
		});

		// With delayed sessions the rider chooses (operator default first); without, tickets start
		// when bought.
		checkboxWrap.setVisibility(operatorSettings.isTransitDelayedSessionEnabled() ? View.VISIBLE : View.GONE);
		Boolean usingNow = Cart.getUsingTicketsNow();
		// A choice already stored in Cart wins; null means the rider has not chosen, so the
		// operator's default is used.
		useTicketsNow.setChecked(usingNow != null ? usingNow : operatorSettings.isTransitDelayedSessionDefaultValue());
		useTicketsNow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stored in Cart so the choice survives leaving the screen and coming back.
				Cart.setUsingTicketsNow(isChecked);
			}
		});

		// Stays disabled until showRates runs, so buying cannot start before the fees are known.
		disableBottomBarButton();
		// With no session key yet, the screen waits for onReceiveSessionKey, which loads the cart.
		if (isLoggedIn()) {
			loadCart();
		} else {
			registerListener(this);
			showLoader(StringUtil.getString(R.string.please_wait));
		}
	}

	@Override
	public void onReceiveSessionKey(APIResponse response) {
		cancelLoader();
		loadCart();
	}

	// The cart's tickets
	// ---------------------------------

	private void loadCart() {
		final String contents = Cart.getCartContents();
		// A zero count or missing contents both mean an empty cart, and no network call is made.
		if (Cart.getCartCount() == 0 || contents == null) {
			showEmptyCart();
			return;
		}
		showLoader(StringUtil.getString(R.string.loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The double-purchase guard compares against the parker's ticket counts, so they
				// are brought up to date before anything is bought.
				Parker.getSessions();
				// Fares for the cart's route; null means they could not be fetched.
				Fare[] fares = Fares.getFares(Cart.getRouteJson());
				final JSONArray cart;
				final List<Ticket> found = new ArrayList<Ticket>();
				try {
					cart = new JSONArray(contents);
					// The fares check stops matching when fares is null; an unreadable cart is
					// reported first, then a null fares result as an API error.
					for (int i = 0; fares != null && i < cart.length(); i++) {
						// Entries whose id matches no fare ticket are left out of the list, though
						// the adapter still gets the full cart JSON.
						Ticket ticket = findTicket(fares, cart.getJSONObject(i).optString("id"));
						if (ticket != null) {
							found.add(ticket);
						}
					}
				} catch (Exception e) {
					PLog.e("Cart contents unreadable :: " + e.getMessage());
					showError(ERROR_TECHNICAL);
					return;
				}
				if (fares == null) {
					showError(ERROR_API);
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tickets = found;
						adapter = new IFCartItemAdapter(IFTransitCartActivity.this, R.layout.transit_cart_ticket_item, tickets, cart);
						cartList.setAdapter(adapter);
						cancelLoader();
						// Cached rates are shown without a server call; otherwise they are
						// computed with the stored code, which may be null.
						if (Cart.hasCachedInfo()) {
							showRates();
						} else {
							calculateRates(Cart.getValidationCode());
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Searches every fare's tickets and returns the first with a matching id, or null when there
	 * is none.
	 */
	private static Ticket findTicket(Fare[] fares, String ticketId) {
		for (Fare fare : fares) {
			for (Ticket ticket : fare.getTickets()) {
				if (ticket.getId().equals(ticketId)) {
					return ticket;
				}
			}
		}
		return null;
	}

	private void showEmptyCart() {
		cancelLoader();
		cartContainer.setVisibility(View.GONE);
		emptyText.setVisibility(View.VISIBLE);
		disableBottomBarButton();
		refreshCartCount();
	}

	/** The remove icon of a cart row (transit_cart_ticket_item); its tag is the row position. */
	public void onRemoveTicketClick(View v) {
		// The tag is the row position as a string and indexes the tickets list.
		Ticket ticket = tickets.get(Integer.parseInt((String) v.getTag()));
		try {
			JSONArray cart = new JSONArray(Cart.getCartContents());
			JSONArray rest = new JSONArray();
			int removed = 0;
			// Every entry with that id is removed and its "number" summed, with a missing number
			// counting as 0. Two entries of the same ticket with numbers 2 and 1 take 3 off the
			// cart count.
			for (int i = 0; i < cart.length(); i++) {
				JSONObject entry = cart.getJSONObject(i);
				if (ticket.getId().equals(entry.optString("id"))) {
					removed += entry.optInt("number", 0);
				} else {
					rest.put(entry);
				}
			}
			tickets.remove(ticket);
			// When nothing is left, Cart.invalidateFareCalculation(true) is called and the empty
			// state shown; the emptied array is not stored.
			if (rest.length() == 0) {
				Cart.invalidateFareCalculation(true);
				showEmptyCart();
				return;
			}
			Cart.setCartContents(rest.toString());
			Cart.setCartCount(Cart.getCartCount() - removed);
			refreshCartCount();
			// Rebuilt with the remaining JSON so the adapter's rows line up with the trimmed
			// tickets list.
			adapter = new IFCartItemAdapter(this, R.layout.transit_cart_ticket_item, tickets, rest);
			cartList.setAdapter(adapter);
			// Fees depend on the contents, so they are computed again.
			calculateRates(Cart.getValidationCode());
		} catch (Exception e) {
			PLog.e("Error while removing a ticket from the cart :: " + e.getMessage());
		}
	}

	/** The warning icon of a cart row: its tag says when the ticket can be used. */
	public void onTicketWarningClick(View v) {
		// A row without a tag shows no toast.
		if (v.getTag() != null) {
			PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), (String) v.getTag(), PToaster.ToastType.WARNING);
		}
	}

	// Rates: computed by the server for the cart, the payment method and a validation code
	// ---------------------------------

	private void calculateRates(final String validationCode) {
		// Only showRates re-enables the button, so it stays off when the calculation fails.
		disableBottomBarButton();
		showLoader(StringUtil.getString(R.string.loading));
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("tickets", Cart.getCartContents());
				params.put("billingtype_id", Cart.getBillingType());
				params.put("cardid", Cart.getSelectedCardId());
				params.put("zonecashid", Cart.getSelectedZonecashId());
				params.put("validationcode", validationCode);
				params.put("operatorId", "" + ApplicationSettings.getOperatorId(IFTransitCartActivity.this));
				APIResponse response = API.callApiFunction("transit/calculatefees", params,
						ApplicationSettings.getSessionKey(IFTransitCartActivity.this));
				try {
					// A missing answer, or a status other than 200, counts as an API error.
					if (response.response == null || response.response.optInt("status") != 200) {
						showError(ERROR_API);
						return;
					}
					JSONObject data = response.response.getJSONObject("data");
					boolean applied = data.getBoolean("validationapplied");
					int remaining = data.getInt("remainingamountincents");
					// Stores what the purchase needs, among them billedtickets, which purchase
					// later sends. A missing field throws and is reported as a technical error.
					Cart.storeRates(data.getString("billedtickets"), applied, data.optString("validationcode", null),
							data.getInt("totalfeeincents"), remaining, data.get("feesummary").toString());
					// A validation code that pays all is the payment method (billing type 3).
					if (applied && remaining == 0) {
						Cart.setBillingType("3");
						Cart.setPaymentDrawable(R.drawable.info_first_validation);
						Cart.setPaymentText(StringUtil.getString(R.string.pma_validation));
					} else if ("3".equals(Cart.getBillingType())) {
						Cart.invalidatePaymentInfo();
					}
					// A code was sent but not applied: the rider is warned, and the rates without
					// it are still shown.
					if (validationCode != null && !applied) {
						PToaster.makeToast(IFTransitCartActivity.this, (ViewGroup) getWindow().getDecorView(),
								StringUtil.getString(R.string.info_first_cart_validation_criteria), PToaster.ToastType.WARNING);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelLoader();
							showRates();
						}
					});
				} catch (Exception e) {
					PLog.e("Error while reading the cart's rates :: " + e.getMessage());
					showError(ERROR_TECHNICAL);
				}
			}
		}).start();
	}

	private void showRates() {
		feeDetail.removeAllViews();
		// The fee summary stored by storeRates is a JSON array; each element becomes a label and
		// value row, with the label taking the free width (weight 1).
		ConfirmationItem[] lines = new Gson().fromJson(Cart.getFeeSummary(), ConfirmationItem[].class);
		for (ConfirmationItem line : lines) {
			LinearLayout row = new LinearLayout(this);
			TextView label = new TextView(this);
			TextView value = new TextView(this);
			TextViewCompat.setTextAppearance(label, R.style.info_first_cart_fee_labels);
			TextViewCompat.setTextAppearance(value, R.style.info_first_cart_fee_labels);
			label.setText(line.getNameLabel());
			value.setText(line.getNameValue());
			row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			row.addView(value);
			feeDetail.addView(row);
		}

		boolean applied = Boolean.TRUE.equals(Cart.getValidationApplied());
		validationLabel.setText(applied
				? String.format(StringUtil.getString(R.string.info_first_cart_validation_applied), Cart.getValidationCode())
				: StringUtil.getString(R.string.info_first_cart_have_coupon_code));
		validationRemove.setVisibility(applied ? View.VISIBLE : View.GONE);

		// The chosen method's icon and text are shown only once a method is chosen; otherwise a
		// prompt is shown.
		if (Boolean.TRUE.equals(Cart.getHasSelectedPaymentMethod())) {
			paymentModeIcon.setImageResource(Cart.getPaymentDrawable());
			paymentModeIcon.setVisibility(View.VISIBLE);
			paymentModeText.setText(Cart.getPaymentText());
		} else {
			paymentModeIcon.setVisibility(View.GONE);
			paymentModeText.setText(StringUtil.getString(R.string.info_first_cart_payment_method_label));
		}
		// The one place in this screen that enables the button after fees arrive.
		enableBottomBarButton();
	}

	private void askValidationCode() {
		final IFDialogue dialogue = getDefaultIFDialogue();
		final EditText code = IFActivity.buildEditText(this);
		Button apply = IFActivity.buildButton(this, BUTTON_THEMED);
		apply.setText(StringUtil.getString(R.string.ok));
		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogue.dismiss();
				String entered = code.getText().toString().trim();
				// Empty or whitespace-only input just closes the dialogue, with no request sent.
				if (!entered.isEmpty()) {
					calculateRates(entered);
				}
			}
		});
		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(code);
		box.addView(apply);
		RelativeLayout content = new RelativeLayout(this);
		content.addView(box, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialogue.newDialogue(StringUtil.getString(R.string.info_first_cart_have_coupon_code), content, IFDialogue.DIALOGUE_DEFAULT);
	}

	// Payment method
	// ---------------------------------

	private void choosePaymentMethod() {
		Intent choose = new Intent(this, IFTransitPaymentMethodActivity.class);
		choose.putExtra("paymentFlow", true);
		startActivityForResult(choose, REQUEST_PAYMENT_METHOD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with data from the payment-method request is handled; a cancel keeps
		// the current method.
		if (requestCode != REQUEST_PAYMENT_METHOD || resultCode != RESULT_OK || data == null) {
			return;
		}
		String billingType = data.getStringExtra("billingtype_id");
		Cart.setBillingType(billingType);
		// The same types are read here: "1" comes with a Parcelable "card", "2" with "zoneCashId",
		// and "3" is a validation code.
		if ("1".equals(billingType)) {
			PaymentCard card = data.getParcelableExtra("card");
			Cart.setSelectedCardId(card.getId());
			Cart.setPaymentDrawable(PaymentCard.getResourceForCardType(card));
			// A card with a name shows that name; otherwise its type and tail are formatted
			// together.
			Cart.setPaymentText(card.getCardName() == null || card.getCardName().isEmpty()
					? String.format(StringUtil.getString(R.string.ph_card_info), card.getCardType(), card.getCardTail())
					: card.getCardName());
		} else if ("2".equals(billingType)) {
			Cart.setSelectedZonecashId(data.getStringExtra("zoneCashId"));
			Cart.setPaymentDrawable(R.drawable.zone_cash_buy_box);
			Cart.setPaymentText(StringUtil.getString(R.string.pma_zone_cash));
		} else if ("3".equals(billingType)) {
			Cart.setPaymentDrawable(R.drawable.info_first_validation);
			Cart.setPaymentText(StringUtil.getString(R.string.pma_validation));
		}
		// A new method can change the fees, so rates are computed again with the current code.
		calculateRates(Cart.getValidationCode());
	}

	// Purchase
	// ---------------------------------

	@Override
	public void onButtonClicked() {
		// After a purchase the button reads "go to ticket manager" and does only that.
		if (transactionId != null) {
			openTicketManager();
			return;
		}
		sendTrackerEvent(R.string.ga_category_cart, R.string.ga_action_cart_btn_pay_now);
		// With no method chosen, the button opens the chooser instead of buying.
		if (!Boolean.TRUE.equals(Cart.getHasSelectedPaymentMethod())) {
			choosePaymentMethod();
			return;
		}
		final IFDialogue dialogue = getDefaultIFDialogue();
		// The message shows the cart count and the remaining amount converted from cents by
		// ViewUtils.getDollarsFromCents.
		IFToolBox.showConfirmDialog(this, dialogue,
				StringUtil.getString(R.string.purchase_ticket_confirm_alert_title),
				String.format(StringUtil.getString(R.string.purchase_ticket_confirm_alert_message),
						Cart.getCartCount(), ViewUtils.getDollarsFromCents(Cart.getRemainingAmountInCents())),
				StringUtil.getString(R.string.info_first_cart_purchase_yes),
				StringUtil.getString(R.string.info_first_cart_purchase_no),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogue.dismiss();
						sendTrackerEvent(R.string.ga_category_cart, R.string.ga_action_cart_btn_pay_purchase);
						purchase();
					}
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogue.dismiss();
						sendTrackerEvent(R.string.ga_category_cart, R.string.ga_action_cart_btn_pay_cancel);
					}
				});
	}

	private void purchase() {
		disableBottomBarButton();
		showLoader(StringUtil.getString(R.string.please_wait));
		// Read on the UI thread before the worker starts; with delayed sessions off, tickets are
		// always used now.
		final boolean usingNow = !operatorSettings.isTransitDelayedSessionEnabled() || useTicketsNow.isChecked();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!Cart.shouldTryPurchase()) {
					// An earlier try of these same tickets went through (the rider has more tickets
					// than then): they are in the ticket manager, so they are not bought again.
					PLog.i("Purchase tried before and the tickets exist; not buying again");
					Cart.invalidate();
					Parker.invalidateSessionInfo();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelLoader();
							openTicketManager();
						}
					});
					return;
				}
				// Sends the billed tickets from the last fee calculation rather than the raw cart,
				// so the purchase matches the fees shown.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("billedtickets", Cart.getBilledTickets());
				params.put("billingtype_id", Cart.getBillingType());
				params.put("cardid", Cart.getSelectedCardId());
				params.put("zonecashid", Cart.getSelectedZonecashId());
				params.put("validationcode", Cart.getValidationCode());
				params.put("usenow", usingNow ? "1" : "0");
				params.put("route_json", Cart.getRouteJson());
				params.put("operatorId", "" + ApplicationSettings.getOperatorId(IFTransitCartActivity.this));
				APIResponse response = API.callApiFunction("transit/purchasetickets", params,
						ApplicationSettings.getSessionKey(IFTransitCartActivity.this));
				try {
					if (response.response == null || response.response.optInt("status") != 200) {
						PLog.e("Purchase failed :: " + (response.response == null ? "no answer" : response.response.opt("errorcode")));
						showError(ERROR_API);
						// A failed purchase re-enables the button so the rider can try again.
						enableButtonLater();
						return;
					}
					JSONObject data = response.response.getJSONObject("data");
					// Written on the worker thread; the UI reads it only after the runOnUiThread
					// below.
					transactionId = data.getString("transactionid");
					numberOfTickets = data.getInt("numberoftickets");
					// Payment methods are optional in the answer and stored only when present.
					JSONObject paymentMethods = data.optJSONObject("paymentmethods");
					if (paymentMethods != null) {
						Gson gson = IFToolBox.newGson();
						Parker.storePaymentsMethod(gson, gson.fromJson(paymentMethods.toString(), ParkerStatus.PaymentMethods.class));
					}
					// Both are cleared, so the cart is empty and the next session read fetches the
					// new tickets.
					Parker.invalidateSessionInfo();
					Cart.invalidate();
					sendTrackerEvent(R.string.ga_category_cart,
							usingNow ? R.string.ga_action_purchased_and_activated : R.string.ga_action_purchased);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancelLoader();
							showPurchased();
						}
					});
				} catch (Exception e) {
					PLog.e("Error while reading the purchase :: " + e.getMessage());
					showError(ERROR_TECHNICAL);
					enableButtonLater();
				}
			}
		}).start();
	}

	private void enableButtonLater() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				enableBottomBarButton();
			}
		});
	}

	private void showPurchased() {
		cartContainer.setVisibility(View.GONE);
		successWrap.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.transit_payment_success_head)).setText(StringUtil.getString(R.string.info_first_cart_payment_success_head));
		((TextView) findViewById(R.id.transit_payment_success_msg)).setText(StringUtil.getString(R.string.info_first_cart_payment_success_msg));
		orderNumber.setText(String.format(StringUtil.getString(R.string.info_first_cart_payment_order_no), transactionId));
		getBottomBarButton().setText(StringUtil.getString(R.string.info_first_cart_goto_ticket_manager));
		enableBottomBarButton();
		refreshCartCount();
	}

	private void openTicketManager() {
		Intent manager = new Intent(this, IFTransitTicketManagerActivity.class);
		// The order is passed only after a purchase here; the double-purchase path opens the
		// manager without extras.
		if (transactionId != null) {
			manager.putExtra("id", transactionId);
			manager.putExtra("numberoftickets", numberOfTickets);
		}
		startActivity(manager);
		// Finishing keeps back from returning to a cart that has already been spent.
		finish();
	}

	@Override
	public void navigateBack() {
		safeFinish();
	}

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
}
