/*
 * Shows the zone cash offers returned by the API, lets the user pick one, has the card list screen
 * supply a payment card, asks for confirmation in a dialogue and then buys the offer, returning
 * its ids to the caller. Ids of offers that cannot be bought come in through the intent, and those
 * offers are still listed but rejected when tapped. The offer fetch and the purchase each run the
 * API call on a new thread and post view changes back with runOnUiThread. A tap stores pickedOffer
 * and starts the card list for request 114, whose result leads to confirmSelection, then buyOffer
 * and parseBuyResponse, which finishes through endTransaction. pickedOffer is the state carried
 * across these steps, so it must stay set from the tap until the purchase request is built.
 */
package com.branevia.mobile.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFZoneCashOfferListAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ParkerStatus;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashOffer;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IFZoneCashOfferListActivity extends IFActivity implements
        IFActivity.Navigation {

    private Context context;

    private IFDialogue dialogue;

    private ListView offerList;

    private IFZoneCashOfferListAdapter offerListAdapter;

    private TextView noOffer;

    public static final String TAG = "IFZoneCashOfferListActivity";

    /**
     * Intent extra key for a string list of offer ids; matching offers still appear in the list,
     * but tapping them only shows a warning toast.
     */
    public static final String UNBUYABLE_OFFERS = "UNBUYABLE_OFFERS";

    /**
     * Set by a list tap and read later by confirmSelection, buyOffer and parseBuyResponse; it is
     * null after an unbuyable offer is tapped.
     */
    private ZoneCashOffer pickedOffer;

    /**
     * Filled on the worker thread in parseResponse and never cleared; list positions from the
     * click handler index straight into it, so its order must match the adapter's.
     */
    private ArrayList<ZoneCashOffer> parkerOffers = new ArrayList<ZoneCashOffer>();

    /**
     * Stays null when the intent has no such extra; every use checks for null first.
     */
    private ArrayList<String> unBuyableOffers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_zone_cash_offer_list);
        initUI(STYLE_BACK_AND_BOTTOMBAR_EMPTY,
                IFToolBox.getString(this, R.string.zcp_offerbuy_title),
                null, false, this);
        setAppearance(APPEAR_SLIDE);
        // Intent data is read before the fetch starts, so unBuyableOffers is set when
        // parseResponse later builds the adapter with it.
        getIntentData();
        initComponents();
    }

    /**
     * This method will get data from intent
     */
    private void getIntentData() {
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey(UNBUYABLE_OFFERS)) {
            unBuyableOffers = b.getStringArrayList(UNBUYABLE_OFFERS);
        }
    }

    /**
     * This method will init some elements of the multiple layouts
     */
    private void initComponents() {
        // Kept as a field because the worker threads use it for ApplicationSettings lookups and
        // the adapter.
        context = this;
        dialogue = getDefaultIFDialogue();
        offerList = (ListView) findViewById(R.id.offer_list);
        noOffer = (TextView) findViewById(R.id.noOffers);
        // Both views start hidden; the response decides which one becomes visible.
        offerList.setVisibility(View.GONE);
        noOffer.setVisibility(View.GONE);
        fetchOffers();
    }

    /**
     * This method will make request to API
     */
    private void fetchOffers() {
        showLoader(StringUtil.getString(R.string.zch_loading));
        // The network call runs off the UI thread, and parseResponse runs on this same worker
        // thread, so every view change inside it goes through runOnUiThread.
        Thread t = new Thread(new Runnable() {
            public void run() {
                APIResponse response = API.getZoneCashOffers(
                        ApplicationSettings.getOperatorId(context),
                        ApplicationSettings.getSessionKey(context));
                parseResponse(response);
            }
        });
        t.start();
    }

    /**
     * @param response
     *            This function will parse the API response
     */
    private void parseResponse(APIResponse response) {
        // A null body is handled like an empty result and shows the no-offers view.
        JSONObject jsonResponse = response.response;
        if (jsonResponse == null) {
            showNoOffersView();
        } else {
            try {
                int status = jsonResponse.getInt("status");
                // Both 200 and 302 count as success; any other status, or a JSONException from a
                // missing key, ends in the no-offers view.
                if (status == 200 || status == 302) {
                    JSONArray data = jsonResponse.getJSONArray("data");
                    Gson gson = IFToolBox.newGson();
                    ZoneCashOffer[] offers = gson.fromJson(data.toString(), ZoneCashOffer[].class);
                    if (offers != null && offers.length > 0) {
                        for (ZoneCashOffer offer : offers) {
                            // Offers whose value is zero or negative are dropped, so an offer
                            // worth 0 cents is never listed.
                            if (offer.getValueInCents() > 0) {
                                parkerOffers.add(offer);
                            }
                        }
                    }
                    // The adapter is built on the worker thread but attached to the ListView only
                    // inside the UI runnable below.
                    offerListAdapter = new IFZoneCashOfferListAdapter(
                            context, parkerOffers, unBuyableOffers);
                    if (parkerOffers != null
                            && parkerOffers.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                offerList.setAdapter(offerListAdapter);
                                offerList.setVisibility(View.VISIBLE);
                                offerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(
                                            AdapterView<?> parent, View view,
                                            int position, long id) {
                                        // The tapped offer's id is looked up in the unbuyable id
                                        // list; a match shows the max-reached warning and clears
                                        // pickedOffer instead of continuing.
                                        if (unBuyableOffers != null
                                                && unBuyableOffers.contains(parkerOffers
                                                .get(position)
                                                .getId())) {
                                            PToaster.makeToast(IFZoneCashOfferListActivity.this,
                                                    getRootView(),
                                                    StringUtil.getString(R.string.zco_max_reached),
                                                    PToaster.ToastType.WARNING);
                                            pickedOffer = null;
                                        } else {
                                            pickedOffer = parkerOffers
                                                    .get(position);
                                            // The card list answers in onActivityResult under
                                            // request code 114.
                                            chooseFundingSource();
                                        }
                                    }
                                });
                                // On success the loader is closed only after the list is ready;
                                // the failure paths close it through showNoOffersView.
                                cancelLoader();
                            }
                        });
                    } else {
                        showNoOffersView();
                    }
                } else {
                    showNoOffersView();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                showNoOffersView();
            }
        }
    }

    /**
     * Posts to the UI thread so the worker thread in parseResponse can call it directly.
     */
    private void showNoOffersView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noOffer.setVisibility(View.VISIBLE);
                cancelLoader();
            }
        });
    }

    /**
     * The extras put the card list into payment and zone cash mode; request code 114 must match
     * the check in onActivityResult.
     */
    private void chooseFundingSource() {
        Intent i = new Intent(this, IFCardListActivity.class);
        i.putExtra("paymentFlow", true);
        i.putExtra("zcFlow", true);
        i.putExtra("activityTitle", IFToolBox.getString(this, R.string.zonecash_select_source_button_text));
        startActivityForResult(i, 114);
    }

    private void openPaymentActivity() {
        Intent intent = new Intent(this, IFCardUpdateActivity.class);
        startActivityForResult(intent, 112);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 114 moves on; a cancelled card pick does nothing and
        // leaves the user on the offer list.
        if (resultCode == RESULT_OK
                && requestCode == 114) {
            // Expects the card list to return the chosen PaymentCard as a parcelable under "card".
            PaymentCard picked = data
                    .getParcelableExtra("card");
            confirmSelection(picked);
        }
    }

    private void confirmSelection(final PaymentCard picked) {
        PLog.i("Picked card " + picked.getCardTail());
        PLog.i("Picked offer " + pickedOffer.getName());
        // Cost comes from the buy amount and value from the offer value, both in cents; they fill
        // the last two slots of the meta line format below.
        String cost = ViewUtils.getDollarsFromCents(pickedOffer.getBuyAmountInCents());
        String value = ViewUtils.getDollarsFromCents(pickedOffer.getValueInCents());
        String title = IFToolBox.getString(this, R.string.info_first_zc_cnf_title);
        RelativeLayout content = new RelativeLayout(this);
        int px = IFToolBox.getPX(this, 8.0F);
        int pxPad = IFToolBox.getPX(this, 10.0F);
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(0, pxPad, 0, pxPad);
        // This single params object, with its 8 margin above and below, is reused for every line,
        // the button and the wrapper itself.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, px, 0, px);

        TextView line1 = new TextView(this);
        line1.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(line1,
                R.style.info_first_dialogue_labels);
        line1.setText(IFToolBox.getString(this, R.string.info_first_zc_confirm_msg));
        line1.setGravity(Gravity.CENTER);
        wrapper.addView(line1, params);
        TextView line2 = new TextView(this);
        line2.setTypeface(ViewUtils.getDefaultHeavyTypeFace(this));
        line2.setTextColor(IFToolBox.getColor(this, R.color.info_first_text_color));
        line2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        line2.setText(pickedOffer.getName());
        line2.setGravity(Gravity.CENTER);
        wrapper.addView(line2, params);

        TextView line3 = new TextView(this);
        line3.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(line3,
                R.style.info_first_dialogue_labels);
        // The format string receives four arguments in this order: card type, card tail, cost,
        // value.
        line3.setText(String.format(IFToolBox.getString(this, R.string.info_first_zc_offer_meta), picked.getCardType(), picked.getCardTail(), cost, value));
        line3.setGravity(Gravity.CENTER);
        wrapper.addView(line3, params);

        Button confirm = IFActivity.buildButton(this, BUTTON_THEMED);
        confirm.setText(IFToolBox.getString(this, R.string.info_first_confirm).toUpperCase());
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialogue is closed before buyOffer shows the loader and starts the request.
                dialogue.dismiss();
                buyOffer(picked);
            }
        });
        wrapper.addView(confirm, params);
        content.addView(wrapper, params);
        dialogue.newDialogue(title, content, IFDialogue.DIALOGUE_DEFAULT);
    }

    /**
     * pickedOffer is read on the worker thread when the request is built, so it must still hold
     * the confirmed offer at that point.
     */
    private void buyOffer(final PaymentCard paymentCard) {
        showLoader(IFToolBox.getString(this, R.string.zch_loading));
        Thread t = new Thread(new Runnable() {
            public void run() {
                APIResponse response = API.acceptZoneCashOffer(
                        ApplicationSettings.getParkerId(context),
                        pickedOffer.getId(),
                        ApplicationSettings.getSessionKey(context),
                        paymentCard.getId());
                parseBuyResponse(response);
            }
        });
        t.start();
    }

    /**
     * @param response
     *            This method will parse the offer purchase response
     */
    private void parseBuyResponse(APIResponse response) {
        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                JSONObject data;
                int status = jsonResponse.getInt("status");
                if (status == 200) {
                    Gson gson = IFToolBox.newGson();
                    // Payment info held by Parker and Cart is invalidated on success; it is
                    // replaced below only when the response carries payment methods.
                    Parker.invalidatePaymentInfo();
                    Cart.invalidatePaymentInfo();
                    data = jsonResponse.getJSONObject("data");
                    // getString throws if zoneCashId is missing, which sends a status-200 response
                    // to showError(ERROR_API) after the invalidation above has already happened.
                    final String zoneCashId = data.getString("zoneCashId");
                    final String offerId = pickedOffer.getId();

                    // data cannot be null here because getJSONObject throws instead; optJSONObject
                    // returns null when "paymentmethods" is absent, so that block is optional.
                    if (data != null) {

                        JSONObject pm = data.optJSONObject("paymentmethods");

                        if (pm != null) {

                            ParkerStatus.PaymentMethods paymentMethods = gson
                                    .fromJson(pm.toString(),
                                            ParkerStatus.PaymentMethods.class);
                            Parker.storePaymentsMethod(gson, paymentMethods);
                        }
                    }
                    // zoneCashId and offerId are captured as final values so the UI runnable can
                    // pass them on after the loader closes.
                    cancelLoader();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            endTransaction(zoneCashId, offerId);
                        }
                    });
                } else {
                    cancelLoader();
                    // errorcode must arrive as a JSON integer for this cast. If the key is
                    // missing, get throws JSONException, which ends in showError(ERROR_API).
                    int errorCode = (Integer) jsonResponse.get("errorcode");
                    // Code 104 shows the authorisation error dialogue, whose OK button dismisses
                    // it; every other code shows the technical-difficulties dialogue with a null
                    // listener.
                    switch (errorCode) {
                        case 104:
                            PLog.i("Error code transaction error: " + errorCode);
                            IFToolBox.showAlertDialog(this, dialogue,
                                    IFToolBox.getString(context,
                                            R.string.csa_sp_auth_error_title),
                                    IFToolBox.getString(context,
                                            R.string.csa_sp_auth_error),
                                    IFToolBox.getString(context,
                                            R.string.ok),
                                    new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            dialogue.dismiss();
                                        }
                                    }
                            );
                            break;
                        default:
                            PLog.i("Error code default: " + errorCode);
                            IFToolBox.showAlertDialog(
                                    this,
                                    dialogue,
                                    IFToolBox
                                            .getString(
                                                    context,
                                                    R.string.technical_difficulties_title),
                                    IFToolBox.getString(
                                            context,
                                            R.string.technical_difficulties),
                                    IFToolBox.getString(
                                            context,
                                            R.string.ok),
                                    null
                            );
                    }
                }
            } catch (JSONException e) {
                cancelLoader();
                showError(ERROR_API);
            }
        } else {
            cancelLoader();
            showError(ERROR_API);
        }
    }

    /**
     * Hands the purchase back to the caller as RESULT_OK, with the new zoneCashId, the offer id
     * and billingtype_id set to the fixed string "2", then closes.
     */
    protected void endTransaction(String zoneCashId, String offerId) {
        Intent i = new Intent();
        i.putExtra("zoneCashId", zoneCashId);
        i.putExtra("offer_id", offerId);
        i.putExtra("billingtype_id", "2");
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onCartIconClicked() {

    }

    @Override
    public void onButtonClicked() {

    }

    @Override
    public void onMenuIconClicked() {

    }

    /**
     * Back returns RESULT_CANCELED, so the caller gets no zone cash or offer id.
     */
    @Override
    public void navigateBack() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
