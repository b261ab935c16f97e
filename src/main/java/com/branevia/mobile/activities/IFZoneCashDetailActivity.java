/*
 * Shows one ZoneCash account that arrives as JSON in the "zonecash" intent extra: its offer name,
 * balance, funding card, a recharge-amount spinner and its history list. onCreate parses the
 * extra, and initComponents fills the header and calls fetchHistory. That method's worker thread
 * loads the history and, on a 200 status, posts the list adapter and the recharge options to the
 * UI thread. A spinner pick goes to onAutoRechargeUpdate. The recharge link goes through
 * confirmRecharge to rechargeWallet. A card picked in IFCardListActivity returns through
 * onActivityResult to updateCard. All three update calls run on their own threads, re-read the
 * account from Parker on success and overwrite the shared account field.
 */
package com.branevia.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFZoneCashHistoryAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ParkerStatus;
import com.branevia.mobile.models.ZoneCashHistory;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashAccount;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IFZoneCashDetailActivity extends IFActivity implements IFActivity.Navigation {

    public static final String TAG = "IFZoneCashDetailActivity";

    /**
     * Stays null when the intent has no "zonecash" extra. Worker threads replace it after each
     * successful update, and the spinner adapter reads it whenever it draws a row.
     */
    private ZoneCashAccount account;
    /**
     * Written on the history worker thread and then handed to the adapter inside the posted UI
     * runnable.
     */
    private ZoneCashHistory[] histories;
    private Gson gson;

    // Views
    private TextView name;
    private TextView balance;
    private TextView fundedBy;
    private TextView changeCard;
    private TextView rechargeNow;
    private Spinner rechargeSpinner;
    private TextView hint;
    private TextView noHistory;
    private IFDialogue dialogue;
    /**
     * Backs the spinner adapter, so spinner positions index this list directly. It is refilled in
     * place, not replaced.
     */
    private ArrayList<RechargeOptions> rechargeOptions = new ArrayList<>();
    private IFZoneCashHistoryAdapter zcAdapter;
    private ListView zcHistory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_zone_cash_detail);

        // Must be created before getIntentData, which parses the extra with it.
        gson = IFToolBox.newGson();
        
        // Runs before initComponents because that method reads account to fill the header.
        getIntentData();

        // Set up UI
        initUI(STYLE_BACK, StringUtil.getString(R.string.zonecash_detail_title), null, false, this);

        setAppearance(APPEAR_SLIDE);

        initComponents();
    }

    private void getIntentData() {
        String zcJson = getIntent().getExtras().getString("zonecash", null);
        // With no extra, account stays null and the header keeps its layout text.
        if (null != zcJson) {
            this.account = gson.fromJson(zcJson, ZoneCashAccount.class);
        }
    }

    private void initComponents() {
        dialogue = getDefaultIFDialogue();
        name = (TextView) findViewById(R.id.zc_offer_name);
        balance = (TextView) findViewById(R.id.zc_balance);
        fundedBy = (TextView) findViewById(R.id.zc_funded_by);
        changeCard = (TextView) findViewById(R.id.zc_change_funding_source);
        rechargeNow = (TextView) findViewById(R.id.zc_recharge_now);
        // Sets the underline flag so the two text views look like links.
        changeCard.setPaintFlags(changeCard.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rechargeNow.setPaintFlags(rechargeNow.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        rechargeSpinner = (Spinner) findViewById(R.id.rechargeSpinner);
        hint = (TextView) findViewById(R.id.tipText);
        noHistory = (TextView) findViewById(R.id.noHistory);
        zcHistory = (ListView) findViewById(R.id.zc_history_list);

        // Both stay hidden until the fetch result decides which one to show.
        noHistory.setVisibility(View.GONE);
        zcHistory.setVisibility(View.GONE);

        if (account != null) {
            name.setText(account.getOffer().getName());
            balance.setText(ViewUtils.getDollarsFromCents(account.getBalanceInCents()));
            if (account.getOfferCard() != null) {
                String card_name = account.getOfferCard().getCardName();
                // A null or empty card name falls back to type and tail, e.g. type X with tail
                // 1234 shows "X-1234".
                if (null == card_name || "".equals(card_name)) {
                    card_name = account.getOfferCard().getCardType() + "-" + account.getOfferCard().getCardTail();
                }
                fundedBy.setText(StringUtil.getString(R.string.zonecash_fundedby_label) + " " + card_name);
            } else {
                fundedBy.setText(StringUtil.getString(R.string.zonecash_nocard_label));
            }
        }
        
        // Runs whether or not account was set, and it is also the step that later builds the
        // recharge options.
        fetchHistory();
    }

    private void fetchHistory() {
        // Shown here on the UI thread and dismissed from the worker thread once the call returns.
        showLoader(StringUtil.getString(R.string.zch_loading));

        Thread fetcher = new Thread(new Runnable() {
            
            @Override
            public void run() {
                // Blocking network call, so it runs off the UI thread.
                APIResponse response = API.getZoneCashHistory(account.getZonecashId(), ApplicationSettings.getSessionKey(IFZoneCashDetailActivity.this));
                
                // Dismissed before the result is checked, so the loader closes on every outcome.
                IFZoneCashDetailActivity.this.cancelLoader();

                if (null != response.response) {
                    // optInt defaults to 0, so a missing status is handled like a failure.
                    if (response.response.optInt("status", 0) == 200) {
                        JSONArray data = response.response.optJSONArray("data");
                        histories = gson.fromJson(data.toString(), ZoneCashHistory[].class);
                        
                        // Update ListView, populate the adapter
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rebuilt on every fetch, including the refetch after a recharge.
                                // Views are only touched inside this posted runnable.
                                zcAdapter = new IFZoneCashHistoryAdapter(IFZoneCashDetailActivity.this, histories);
                                zcHistory.setAdapter(zcAdapter);
                                noHistory.setVisibility(View.GONE);
                                zcHistory.setVisibility(View.VISIBLE);

                                // Setup Recharge options
                                setupRechargeOptions();
                            }
                        });
                        
                    } else {
                        noHistory();
                    }
                } else {
                    noHistory();
                }
            }
        });

        fetcher.start();
    }

    /**
     * Shared by the non-200 and null-response paths. Recharge options are never set up on these
     * paths.
     */
    private void noHistory() {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                zcHistory.setVisibility(View.GONE);
                noHistory.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setupRechargeOptions() {
        // Offer type 1 gets a full amount range and a load hint. Type 2 gets a threshold hint, and
        // then either hidden options (forced auto-recharge) or a two-row dropdown. Any other type
        // leaves the hint and options untouched.
        switch (account.getOffer().getOfferTypeId()) {

            case 1:
                setupRechargeDropdown(false);
                hint.setText(StringUtil.getString(R.string.zcp_load_description, ViewUtils.getDollarsFromCents(account.getOffer().getRechargeThreshold())));
                break;

            case 2:
                hint.setText(StringUtil.getString(R.string.zcp_offer_recharge_message) + " " + ViewUtils.getDollarsFromCents(account.getOffer().getRechargeThreshold()));
                if (account.getOffer().isForcedAutoRecharge()) {
                    // With forced auto-recharge on a type 2 offer, both the options block and the
                    // recharge-now link are hidden.
                    findViewById(R.id.zc_recharge_options).setVisibility(View.GONE);
                    rechargeNow.setVisibility(View.GONE);
                } else {
                    setupRechargeDropdown(true);    
                }
                break;

            default:
                break;
        }
    }

    private void setupRechargeDropdown(boolean complexOffer) {
        // Position 0 is selected unless a matching refill amount is found below.
        int defaultRecharge = 0;
        // This method runs again after every history fetch, so clearing prevents duplicate rows.
        rechargeOptions.clear();
        if (!complexOffer) {
            // The "off" row (value 0) is only offered when auto-recharge is not forced.
            // onAutoRechargeUpdate turns value 0 into a request that disables auto-refill.
            if (!account.getOffer().isForcedAutoRecharge()) {
                rechargeOptions.add(new RechargeOptions(StringUtil.getString(R.string.off), 0));
            }

            // Populate the recharge dropdown
            for (int i = account.getOffer().getMinAmtInCents(); i <= account.getOffer().getMaxAmtInCents(); i += account.getOffer().getIncrementAmtInCents()) {
                // Steps from min to max by the increment. For example, min 1000, max 5000 and
                // increment 1000 add rows for 1000, 2000, 3000, 4000 and 5000 cents.
                rechargeOptions.add(new RechargeOptions(ViewUtils.getDollarsFromCents(i), i));
                if (account.isAutoRefill()) {
                    if (i == account.getRefillAmtInCents()) {
                        // size()-1 accounts for the optional off row. With rows off, 1000 and 2000
                        // and a refill of 2000, the default becomes 2.
                        defaultRecharge = rechargeOptions.size() - 1;
                    }
                }
            }
        } else {
            rechargeOptions.add(new RechargeOptions(StringUtil.getString(R.string.off), 0));
            // A complex offer always has exactly two rows: off, and the account's current refill
            // amount.
            rechargeOptions.add(new RechargeOptions(ViewUtils.getDollarsFromCents(account.getRefillAmtInCents()), account.getRefillAmtInCents()));
            if (account.isAutoRefill()) {
                defaultRecharge = 1;
            } else {
                defaultRecharge = 0;
            }
        }

        // The listener of an earlier build would report the new adapter's selection as a pick.
        rechargeSpinner.setOnItemSelectedListener(null);
        rechargeSpinner.setAdapter(new ArrayAdapter<RechargeOptions>(this, R.layout.dropdown_row, rechargeOptions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // In the closed spinner, row 0 under auto-refill shows the refill amount unless
                // row 0 already holds it. With an off row at position 0 and a 2000 refill, the
                // closed spinner reads the 2000 amount.
                if (account.isAutoRefill() && position == 0) {
                    if (getItem(0).getValueInCents() != account.getRefillAmtInCents()) {
                        setInitial(v);    
                    } else {
                        setData(position, v);
                    }
                } else {
                    setData(position, v);
                }
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Uses super.getView, so dropdown rows use the same dropdown_row layout as the
                // closed view.
                View v = super.getView(position, convertView, parent);
                setData(position, v);
                return v;
            }
            
            private void setInitial(View v) {
                // The row may be the TextView itself or a view that contains one with id
                // spinnerRow. If neither holds, the text is left unset.
                TextView tv = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.spinnerRow);
                if (tv != null) {
                    tv.setText(ViewUtils.getDollarsFromCents(account.getRefillAmtInCents()));
                }
            }
            
            private void setData(int position, View v) {
                RechargeOptions option = getItem(position);
                TextView tv = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.spinnerRow);
                if (tv != null) {
                    tv.setText(option.getName());
                }
            }
        });
        // The listener is attached after the default row is set. onAutoRechargeUpdate also ignores
        // a pick that matches the current setting.
        rechargeSpinner.setSelection(defaultRecharge, false);
        rechargeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                RechargeOptions option = (RechargeOptions) parent.getItemAtPosition(position);
                // Every pick is forwarded, and onAutoRechargeUpdate filters out the no-op ones.
                onAutoRechargeUpdate(option.getValueInCents());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Reveals the options block only once the adapter and default selection are in place.
        findViewById(R.id.zc_recharge_options).setVisibility(View.VISIBLE);
    }

    private void onAutoRechargeUpdate(final int value) {
        // Skips the request when auto-refill is already on at this amount. With refill 2000,
        // picking 2000 does nothing, while picking off (0) sends a disable request.
        if (!account.isAutoRefill() || account.getRefillAmtInCents() != value) {
            showLoader(StringUtil.getString(R.string.saving));
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Value 0 sends "0" with a null amount. Any other value sends "1" with the
                    // amount as a decimal string, e.g. 2500 becomes "2500".
                    APIResponse response = API.updateZoneCashSettings(account.getZonecashId(), value == 0 ? "0" : "1", value == 0 ? null : Integer.toString(value), ApplicationSettings.getSessionKey(IFZoneCashDetailActivity.this));

                    cancelLoader();
                    if (null != response.response) {
                        if (response.response.optInt("status", 0) == 200) {
                            PToaster.makeToast(IFZoneCashDetailActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.zcl_update_success), PToaster.ToastType.SUCCESS);
                            JSONObject data = response.response.optJSONObject("data");
                            if (null != data) {
                                JSONObject pm = data.optJSONObject("paymentmethods");
                                if (null != pm) {
                                    final ParkerStatus.PaymentMethods paymentMethods = gson.fromJson(pm.toString(), ParkerStatus.PaymentMethods.class);
                                    // The returned payment methods are stored before the account
                                    // is re-read from Parker.
                                    Parker.storePaymentsMethod(gson, paymentMethods);
                                    
                                }
                            }
                            // Replaces account from a worker thread. The adapter reads it, so the
                            // refresh below redraws the closed spinner with the new refill state.
                            account = Parker.getZoneCashAccountByID(account.getZonecashId(), false);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((ArrayAdapter)rechargeSpinner.getAdapter()).notifyDataSetChanged();
                                }
                            });
                        } else {
                            PToaster.makeToast(IFZoneCashDetailActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.zcl_update_failed), PToaster.ToastType.ERROR);    
                        }
                    } else {
                        PToaster.makeToast(IFZoneCashDetailActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.zcl_update_failed), PToaster.ToastType.ERROR);
                    }
                }
            }).start();
        }
    }

    /**
     * Sends the chosen card as the new funding source, re-reads the account and redraws the
     * "funded by" label on the UI thread.
     */
    private void updateCard(final PaymentCard card) {
        showLoader(StringUtil.getString(R.string.please_wait) + "...");
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                APIResponse response = API.changeZoneCashFundingSource(account.getZonecashId(), card.getId(), "1", ApplicationSettings.getSessionKey(IFZoneCashDetailActivity.this));
                if (null != response.response && response.response.optInt("status", 0) == 200) {
                    // On success the toast is shown before the loader is cancelled. On failure the
                    // order is reversed.
                    PToaster.makeToast(IFZoneCashDetailActivity.this, getRootView(), StringUtil.getString(R.string.zcl_update_success), PToaster.ToastType.SUCCESS);
                    cancelLoader();
                    JSONObject data = response.response.optJSONObject("data");
                    if (null != data) {
                        JSONObject pm = data.optJSONObject("paymentmethods");
                        if (null != pm) {
                            final ParkerStatus.PaymentMethods paymentMethods = gson.fromJson(pm.toString(), ParkerStatus.PaymentMethods.class);
                            Parker.storePaymentsMethod(gson, paymentMethods);
                            
                        }
                    }
                    account = Parker.getZoneCashAccountByID(account.getZonecashId(), false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Reads the card from the re-read account and uses the same name
                            // fallback as initComponents.
                            String card_name = account.getOfferCard().getCardName();
                            if (null == card_name || "".equals(card_name)) {
                                card_name = account.getOfferCard().getCardType() + "-" + account.getOfferCard().getCardTail();
                            }
                            fundedBy.setText(StringUtil.getString(R.string.zonecash_fundedby_label) + " " + card_name);
                        }
                    });
                } else {
                    cancelLoader();
                    PToaster.makeToast(IFZoneCashDetailActivity.this, getRootView(), StringUtil.getString(R.string.zcl_update_failed), PToaster.ToastType.ERROR);
                }
            }
        });
        t.start();
    }

    /**
     * Builds a confirmation dialog in code. Only the confirm button starts the recharge.
     */
    private void confirmRecharge(final int value) {
        // -------------------------------------------------------------
        // Dialog Content
        // -------------------------------------------------------------
        final RelativeLayout content = new RelativeLayout(this);
        int px = IFToolBox.getPX(this, 8.0F);
        int pxPad = IFToolBox.getPX(this, 10.0F);

        final LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(0, pxPad, 0, pxPad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, px, 0, px);

        TextView line1 = new TextView(this);
        line1.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(line1, R.style.info_first_dialogue_labels);
        // The same amount fills both format arguments of the confirmation string.
        line1.setText(StringUtil.getString(R.string.zco_reup_confirm, ViewUtils.getDollarsFromCents(value), ViewUtils.getDollarsFromCents(value)));
        line1.setGravity(Gravity.CENTER);
        wrapper.addView(line1, params);

        Button confirm = buildButton(this, BUTTON_THEMED);
        confirm.setText(IFToolBox.getString(this, R.string.info_first_confirm).toUpperCase());
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recharge thread starts before the dialog closes, and rechargeWallet shows
                // its own loader.
                rechargeWallet(value);
                dialogue.dismiss();
            }
        });
        wrapper.addView(confirm, params);

        content.addView(wrapper, params);

        // -------------------------------------------------------------
        // Create Dialog
        // -------------------------------------------------------------
        dialogue.newDialogue(StringUtil.getString(R.string.zcp_reup_offer_title), content, IFDialogue.DIALOGUE_DEFAULT);
    }

    /**
     * A "duplicate" flag in a 200 response shows a warning instead of the success toast. Either
     * way the account is re-read, the history is fetched again and the balance is redrawn. A
     * non-200 status shows an alert, and a null response calls showError(ERROR_API).
     */
    private void rechargeWallet(final int amountInCents) {
        // The loader is shown on the caller's thread and cancelled on the worker before the
        // response is read.
        showLoader(StringUtil.getString(R.string.activity_zone_cash_purchase_offer));

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.rechargeZoneCash(ApplicationSettings.getParkerId(IFZoneCashDetailActivity.this), 
                        account.getOffer().getId(), 0, amountInCents, account.getZonecashId(), ApplicationSettings.getSessionKey(IFZoneCashDetailActivity.this));

                cancelLoader();
                if (null != response.response) {
                    if (response.response.optInt("status") == 200) {
                        JSONObject data = response.response.optJSONObject("data");
                        if (null != data) {
                            if (data.optBoolean("duplicate", false)) {
                                PToaster.makeToast(IFZoneCashDetailActivity.this, getRootView(), StringUtil.getString(R.string.zcp_purchase_error_message), PToaster.ToastType.WARNING);
                            } else {
                                PToaster.makeToast(IFZoneCashDetailActivity.this, getRootView(), StringUtil.getString(R.string.zcl_recharge_success, ViewUtils.getDollarsFromCents(amountInCents)), PToaster.ToastType.SUCCESS);
                            }
                            JSONObject pm = data.optJSONObject("paymentmethods");
                            if (null != pm) {
                                final ParkerStatus.PaymentMethods paymentMethods = gson.fromJson(pm.toString(), ParkerStatus.PaymentMethods.class);
                                Parker.storePaymentsMethod(gson, paymentMethods);
                                
                            }
                        }
                        account = Parker.getZoneCashAccountByID(account.getZonecashId(), false);
                        // fetchHistory shows its own loader and rebuilds the history list and
                        // recharge options, which resets the spinner's default row.
                        fetchHistory();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Redraws the balance from the re-read account, not from the
                                // amount just charged.
                                balance.setText(ViewUtils.getDollarsFromCents(account.getBalanceInCents()));
                            }
                        });
                        
                    } else {
                        IFToolBox.showAlertDialog(IFZoneCashDetailActivity.this, getDefaultIFDialogue(), StringUtil.getString(R.string.zco_error), StringUtil.getString(R.string.csa_sp_auth_error), StringUtil.getString(R.string.ok), null);
                    }
                } else {
                    showError(ERROR_API);
                }
            }
        });
        t.start();
    }

    /**
     * Request code 114 must match the check in onActivityResult.
     */
    public void onChangeFundingSource(View v) {
        Intent i = new Intent(this, IFCardListActivity.class);
        i.putExtra("paymentFlow", true);
        i.putExtra("zcFlow", true);
        i.putExtra("activityTitle", IFToolBox.getString(this, R.string.zonecash_select_source_button_text));
        startActivityForResult(i, 114);
    }

    public void onRechargeWallet(View v) {
        // With no funding card, the alert's button triggers a click on the change-card link and
        // then closes the dialog.
        if (account.getOfferCard() == null) {
            IFToolBox.showAlertDialog(this, dialogue, StringUtil.getString(R.string.zonecash_nocard_label), StringUtil.getString(R.string.info_first_zc_no_card), StringUtil.getString(R.string.ok), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    changeCard.callOnClick();
                    dialogue.dismiss();
                }
            });
        } else {
            // The spinner's adapter is built from rechargeOptions, so its positions index this
            // list directly.
            // Before the options are built, or for an offer without them, no row is selected.
            int position = rechargeSpinner.getSelectedItemPosition();
            int value = position < 0 ? 0 : rechargeOptions.get(position).getValueInCents();
            // The off row and the no-selection case both give 0, which shows a warning instead of
            // the confirmation.
            if (value <= 0) {
                PToaster.makeToast(this, getRootView(), StringUtil.getString(R.string.zcb_no_amount_selected), PToaster.ToastType.WARNING);
            } else {
                confirmRecharge(value);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 114 is handled. Every result is still passed to super
        // below.
        if (resultCode == Activity.RESULT_OK && requestCode == 114) {
            PaymentCard newCard = data.getParcelableExtra("card");
            // Calls the API only when there is no current card or the chosen card's id differs
            // from it.
            if (account.getOfferCard() == null || !account.getOfferCard().getId().equals(newCard.getId())) {
                updateCard(newCard);    
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void navigateBack() {
        finish();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    /**
     * This screen has no action for these navigation callbacks.
     */
    @Override public void onCartIconClicked() {}
    @Override public void onButtonClicked() {}
    @Override public void onMenuIconClicked() {}

    /**
     * Pairs a spinner label with an amount in cents. Value 0 marks the off row.
     */
    private class RechargeOptions {
        private String name;
        private int valueInCents;

        public RechargeOptions(String name, int valueInCents) {
            this.name = name;
            this.valueInCents = valueInCents;
        }

        public String getName() {
            return name;
        }

        public int getValueInCents() {
            return valueInCents;
        }
    }
}
