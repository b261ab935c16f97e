/*
 * Lists the logged-in user's zone cash accounts and lets them open an account's details or buy a
 * new offer. Every onResume reloads the accounts on a worker thread through
 * Parker.getZoneCashAccounts, counts the accounts held per offer id, and then shows either the
 * list or the empty-state views. The "paymentFlow" intent extra changes the screen's role: tapping
 * an account, or buying an offer, finishes the screen with that zoneCashId as the result. Before
 * the offer list opens, each offer whose per-offer count has reached its max buyable is collected
 * and passed along.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.adapters.IFZoneCashListAdapter;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.ZoneCashAccount;
import com.branevia.mobile.utils.ZoneCashOffer;

import java.util.ArrayList;
import java.util.HashMap;

public class IFZoneCashAccountListActivity extends IFActivity implements IFActivity.Navigation {

    public static final String TAG = "IFZoneCashAccountListActivity";
    /**
     * Set once from the intent in onCreate; it controls item clicks, whether a bought offer is
     * passed back, and which result back navigation returns.
     */
    private boolean            paymentFlow = false;

    /**
     * Replaced on the UI thread after each load; it is the same list handed to the adapter, so a
     * click position indexes the row shown.
     */
    private ArrayList<ZoneCashAccount> existingAccounts = new ArrayList<ZoneCashAccount>();
    private IFZoneCashListAdapter      zoneCashAdapter;
    private ListView               zoneCashList;
    private TextView               noOffersTV;
    private TextView               noOffersHintTV;
    private TextView               noBalancesLabel;
    /**
     * Offer id mapped to the number of accounts the user holds for it, e.g. two accounts on offer
     * A give A→2.
     */
    private HashMap<String, Integer>   offerCounts;
    /**
     * Rebuilt by checkForMaxBuyable just before each launch of the offer list.
     */
    private ArrayList<String>              unbuyableOffers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_zone_cash_account_list);
        // The extra is read here, so paymentFlow is set before onResume starts the first load.
        getIntentData();
        initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY, StringUtil.getString(R.string.info_first_wallet_list_activity_title), StringUtil.getString(R.string.info_first_add_wallet), false, this);
        setAppearance(APPEAR_SLIDE);
        initComponents();
    }

    private void getIntentData() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            paymentFlow = b.getBoolean("paymentFlow", false);
        }
    }

    /**
     * The empty-state views start hidden until a load decides which of the list or the empty state
     * to show.
     */
    private void initComponents() {
        offerCounts     = new HashMap<String, Integer>();
        unbuyableOffers = new ArrayList<String>();
        noOffersTV      = (TextView)  findViewById(R.id.no_offers);
        noOffersHintTV  = (TextView)  findViewById(R.id.no_offers_hint);
        noBalancesLabel = (TextView)  findViewById(R.id.zoneCashNoBalances);
        zoneCashList    = (ListView)  findViewById(R.id.parker_zonecash_list);

        noOffersTV.setVisibility(View.GONE);
        noOffersHintTV.setVisibility(View.GONE);
        noBalancesLabel.setVisibility(View.GONE);
    }

    /**
     * Shows the loader, fetches on a new thread, and posts all view and field changes back through
     * runOnUiThread.
     */
    private void loadParkerAccounts() {
        showLoader(StringUtil.getString(R.string.zcl_loading));
        Thread t = new Thread(new Runnable() {
            public void run() {

                ZoneCashAccount[] userAccounts = Parker.getZoneCashAccounts();
                // The load runs on every resume, so it fills new collections; the UI thread swaps
                // them in, as the adapter and the click handler read them there.
                final ArrayList<ZoneCashAccount> accounts = new ArrayList<ZoneCashAccount>();
                final HashMap<String, Integer> counts = new HashMap<String, Integer>();

            // A null or empty result takes the empty branch; the empty collections are still
            // swapped in, so later count lookups see no stale accounts.
            if (userAccounts != null && userAccounts.length > 0) {

                int       count;
                ZoneCashOffer offer;
                String offerID;

                for (ZoneCashAccount account : userAccounts) {
                    offer = account.getOffer();
                    if (canUseOffer(offer)) {
                        accounts.add(account);
                        offerID = account.getOffer().getId();
                        // Counts accounts per offer id: the first account on offer A stores 1, and
                        // a second raises it to 2.
                        if (counts.containsKey(offerID)) {
                            count   = counts.get(offerID);
                            counts.put(offerID, count + 1);
                        } else {
                            counts.put(offerID, 1);
                        }
                    }
                }

                // The adapter gets the same accounts list that becomes existingAccounts, which
                // keeps click positions and rows aligned.
                zoneCashAdapter = new IFZoneCashListAdapter(IFZoneCashAccountListActivity.this, paymentFlow, accounts);
                
                // adjust event handler for the total list (accounts)
                zoneCashList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ZoneCashAccount picked = existingAccounts.get(position);
                        if (!paymentFlow) {
                            showDetail(picked);
                        } else {
                            selectOffer(picked.getZonecashId());
                        }
                    }
                });

                // In the empty branch, showNoOffersView dismisses the loader instead.
                cancelLoader();

                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        existingAccounts = accounts;
                        offerCounts = counts;
                        zoneCashList.setAdapter(zoneCashAdapter);
                        noOffersTV.setVisibility(View.GONE);
                        noOffersHintTV.setVisibility(View.GONE);
                        noBalancesLabel.setVisibility(View.GONE);
                        // Hiding the empty-state views also undoes an empty state left by an
                        // earlier resume.
                        zoneCashList.setVisibility(View.VISIBLE);                     
                    }
                });

            } else {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        existingAccounts = accounts;
                        offerCounts = counts;
                    }
                });
                showNoOffersView();
            }
            }
        });
        t.start();
    }

    /**
     * Returns true for every offer, so each fetched account is listed and counted.
     */
    private boolean canUseOffer(ZoneCashOffer offer) {
        return true;
    }


    /**
     * Adds an account's offer id when its max buyable is non-zero and the count of held accounts
     * for that offer has reached it. For example, max 2 with two accounts on offer A adds A, once
     * for each of those accounts. The offerCounts lookup relies on both collections coming from
     * the same load.
     */
    private void checkForMaxBuyable() {

        int count;
        unbuyableOffers.clear();

        for (ZoneCashAccount account : existingAccounts) {
            count = offerCounts.get(account.getOffer().getId());
            if (account.getMaxBuyable() != 0 && count >= account.getMaxBuyable()) {
                unbuyableOffers.add(account.getOffer().getId());
            }
        }
    }

    /**
     * noBalancesLabel stays hidden; only the two no-offers texts are shown.
     */
    private void showNoOffersView() {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                cancelLoader();
                zoneCashList.setVisibility(View.GONE);
                noOffersTV.setVisibility(View.VISIBLE);
                noOffersHintTV.setVisibility(View.VISIBLE);                
            }
        });

    }

    /**
     * Returns RESULT_OK with the zoneCashId and billingtype_id "2", then closes, which ends the
     * payment-flow selection.
     */
    private void selectOffer(String zoneCashId) {
        Intent previous = new Intent();
        previous.putExtra("zoneCashId", zoneCashId);
        previous.putExtra("billingtype_id", "2");
        setResult(RESULT_OK, previous);
        finish();
    }

    private void showDetail(ZoneCashAccount account) {
        Intent details = new Intent(this, IFZoneCashDetailActivity.class);
        // The detail screen receives the account as its toString form under "zonecash".
        details.putExtra("zonecash", account.toString());
        startActivity(details);
    }


    public void buyNewOffer() {
        checkForMaxBuyable();
        Intent intent = new Intent(this, IFZoneCashOfferListActivity.class);
        intent.putStringArrayListExtra(IFZoneCashOfferListActivity.UNBUYABLE_OFFERS, unbuyableOffers);
        // Request code 116 is the one onActivityResult matches.
        startActivityForResult(intent, 116);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Outside payment flow a bought offer is ignored here, and the list refreshes through
        // onResume instead.
        if (resultCode == RESULT_OK && requestCode == 116) {
            String zoneCashId = data.getStringExtra("zoneCashId");
            if (paymentFlow) {
                selectOffer(zoneCashId);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from the detail and offer screens; nothing
        // loads when not logged in.
        if (isLoggedIn()) {
            loadParkerAccounts();
        }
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

	@Override
	public void onButtonClicked() {
		buyNewOffer();
	}

	@Override
	public void navigateBack() {
        // In payment flow, RESULT_CANCELED tells the caller that no account was chosen.
        if (paymentFlow) {
            Intent i = new Intent();
            setResult(RESULT_CANCELED, i);
            finish();
        } else {
            finish();
        }
	}
}
