/*
 * Shows the user's transit eligibility deals in three lists: active (the default deal), enrolled,
 * and available to join. loadData fetches the user's deals and the full deal list on a background
 * thread. It splits them into the three list fields, then posts initEligibilityUI to the UI thread
 * to build fresh adapters. Tapping an enrolled row calls setDefault, and tapping an available row
 * opens an identifier dialogue that calls enroll. A successful call to either reloads everything
 * through loadData, so the list fields are written by worker threads and read only after a
 * runOnUiThread hop.
 */
package com.branevia.mobile.transit.eligibility;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFDialogue;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.adapters.TicketEligibilityAdapter;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.PTEligibility;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Fares;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.branevia.mobile.views.SpinnerButton;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public class IFEligibilityActivity extends IFActivity implements IFActivity.Navigation {

    /**
     * Deals from the user's list whose isDefault flag is set; rebuilt by loadData whenever the
     * user response carries a non-empty data array.
     */
    private List<PTEligibility> activeDeals;
    /**
     * The user's remaining deals once the active ones are removed, so each user deal appears in
     * exactly one of the two lists.
     */
    private List<PTEligibility> enrolledDeals;
    /**
     * Deals from the full list whose verification id matches none of the user's deals, active ones
     * included.
     */
    private List<PTEligibility> availableDeals;

    private ListView activeList;
    private ListView enrolledList;
    private ListView availableList;

    /**
     * A new adapter is built on every initEligibilityUI call, so each reload binds the current
     * list objects rather than updating old adapters.
     */
    private TicketEligibilityAdapter activeAdapter;
    private TicketEligibilityAdapter enrolledAdapter;
    private TicketEligibilityAdapter availableAdapter;

    /**
     * Shared dialogue host for the enrollment prompt; enroll dismisses it only when the server
     * reports status 200.
     */
    private IFDialogue dialogue;

    /**
     * Shown only when all three lists are null or empty; eligibilityWrap holds the three sections
     * otherwise.
     */
    private View noEligibilityFound;
    private View eligibilityWrap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before initComponents, because every findViewById there
        // reads this layout.
        this.setContentView(R.layout.activity_if_transit_eligibility);
        // Passing this as the last argument routes the title bar's callbacks to the Navigation
        // methods at the end of the class.
        initUI(STYLE_TITLEBAR_ONLY, IFToolBox.getString(this, R.string.eligibility_title), null, false, this);
        setAppearance("slideAnimation");

        initComponents();
    }
    /**
     * Looks up the views, wires the row clicks and the dialogue, then starts the first load;
     * loadData is last because its worker thread ends by touching these views.
     */
    public void initComponents() {
        eligibilityWrap = findViewById(R.id.eligibilityWrap);
        noEligibilityFound = findViewById(R.id.no_eligibility_found);

        activeList = (ListView) findViewById(R.id.activeEligibilityList);
        enrolledList = (ListView) findViewById(R.id.enrolledEligibilityList);
        availableList = (ListView) findViewById(R.id.availableEligibilityList);

        enrolledList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row view's tag must hold the PTEligibility; offerToActivate ignores
                // rows with no tag.
                offerToActivate(view);
            }
        });

        availableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                offerToEnroll(view);
            }
        });

        // Assigned before loadData, so the dialogue exists before any row can be tapped and
        // getIdentifier can use it.
        dialogue = getDefaultIFDialogue();

        loadData();
    }
    /**
     * Hides both containers and shows the loader, then does the network work off the UI thread;
     * the loader is dismissed by cancelLoader, called from initEligibilityUI or from setDefault's
     * result handlers.
     */
    private void loadData() {
        eligibilityWrap.setVisibility(View.GONE);
        noEligibilityFound.setVisibility(View.GONE);

        showLoader(StringUtil.getString(R.string.loading) + "...");

        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                String parkerId = ApplicationSettings.getParkerId(IFEligibilityActivity.this);
                // Concatenating with "" turns the operator id into the String the API call takes,
                // whatever its stored type.
                String operatorId = "" + ApplicationSettings.getOperatorId(IFEligibilityActivity.this);
                String sessionKey = ApplicationSettings.getSessionKey(IFEligibilityActivity.this);
                // Both requests run one after the other on this worker thread; the false call's
                // data is split into active and enrolled, and the true call's data is filtered
                // into available.
                APIResponse userDeals = API.getEligibilities(parkerId, operatorId, sessionKey, false);
                APIResponse allDeals = API.getEligibilities(parkerId, operatorId, sessionKey, true);



                Gson gson = new Gson();
                // Collects the verification id of every user deal, active ones included, so that
                // none of them is listed again as available.
                List<String> enrolledIDs = new ArrayList<String>();
                // The TypeToken keeps the generic element type, so Gson builds PTEligibility
                // objects instead of generic maps.
                Type eligibilityListType = new TypeToken<List<PTEligibility>>() {}.getType();
                JSONArray data;
                if (userDeals.response != null) {
                    data = userDeals.response.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                        enrolledDeals = gson.fromJson(data.toString(), eligibilityListType);
                        activeDeals = new ArrayList<PTEligibility>();
                        for (PTEligibility deal : enrolledDeals) {
                            enrolledIDs.add(deal.getVerificationId());
                            if (deal.isDefault())
                                activeDeals.add(deal);
                        }
                        // Example: user deals A (default), B and C give active [A] and enrolled
                        // [B, C]; A is removed because the same instance sits in both lists.
                        if (activeDeals.size() > 0)
                            enrolledDeals.removeAll(activeDeals);
                    }

                }

                // A single enrolled deal with none active is activated automatically. The
                // available list is built first in either case, so a failed activation can
                // show the lists; on success setDefault's loadData() rebuilds them all with
                // the new default.
                boolean activate = enrolledDeals != null && enrolledDeals.size() == 1 && activeDeals != null && activeDeals.size() == 0;

                if (allDeals.response != null) {
                    data = allDeals.response.optJSONArray("data");
                    if (data != null && data.length() > 0) {
                        ArrayList<PTEligibility> all = gson.fromJson(data.toString(), eligibilityListType);
                        availableDeals = new ArrayList<PTEligibility>();
                        // Example: all deals [A, B, C, D] with user ids {A, B} gives available [C,
                        // D]; matching uses String equality on the verification id.
                        if (enrolledIDs.size() > 0) {

                            for (PTEligibility deal : all) {
                                if (!enrolledIDs.contains(deal.getVerificationId()))
                                    availableDeals.add(deal);
                            }

                        } else {
                            // With no user ids, every deal from the full list becomes available.
                            if (all != null && all.size() > 0)
                                availableDeals.addAll(all);
                        }
                    }
                }
                // setDefault runs its own thread and ends by calling loadData or
                // initEligibilityUI, so no UI rebuild is posted from here in that case.
                if (activate)
                    setDefault(enrolledDeals.get(0));
                else {
                    // View and adapter changes must run on the UI thread, so the rebuild is posted
                    // rather than called from the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initEligibilityUI();
                        }
                    });
                }

            }
        });
        loader.start();
    }

    /**
     * Chooses between the empty-state view and the three sections, based on whichever list fields
     * are non-null and non-empty. It always cancels the loader last, so every path that ends here
     * also clears the spinner.
     */
    private void initEligibilityUI() {
        boolean hasAvailable = availableDeals != null && availableDeals.size() > 0;
        boolean hasEnrolled = enrolledDeals != null && enrolledDeals.size() > 0;
        boolean hasActive = activeDeals != null && activeDeals.size() > 0;
        if (!hasAvailable && !hasEnrolled && !hasActive)
            noEligibilityFound.setVisibility(View.VISIBLE);
        else {
            // Each section is drawn even when empty, so it can swap its list for its own "no
            // items" placeholder.
            initActiveDeals(hasActive);
            initEnrolledDeals(hasEnrolled);
            initAvailableDeals(hasAvailable);
            eligibilityWrap.setVisibility(View.VISIBLE);
        }
        cancelLoader();
    }

    /**
     * Binds the active deals to their list, or hides the list and shows the section's placeholder
     * when hasActive is false.
     */
    private void initActiveDeals(boolean hasActive) {
        // The placeholder is looked up inside its own section wrapper, not through the activity's
        // whole view tree.
        View noItems = ((RelativeLayout)eligibilityWrap.findViewById(R.id.activeWrap)).findViewById(R.id.noitems_active);
        if (hasActive) {
            activeAdapter = new TicketEligibilityAdapter(IFEligibilityActivity.this, R.layout.transit_eligibility_list_item, activeDeals, TicketEligibilityAdapter.STATUS.ACTIVE);
            activeList.setAdapter(activeAdapter);
            noItems.setVisibility(View.GONE);
            activeList.setVisibility(View.VISIBLE);
        } else {
            noItems.setVisibility(View.VISIBLE);
            activeList.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as initActiveDeals, using the enrolled list with the ENROLLED status for its
     * adapter.
     */
    private void initEnrolledDeals(boolean hasEnrolled) {
        View noItems = ((RelativeLayout)eligibilityWrap.findViewById(R.id.enrollWrap)).findViewById(R.id.noitems_enroll);
        if (hasEnrolled) {
            enrolledAdapter = new TicketEligibilityAdapter(IFEligibilityActivity.this, R.layout.transit_eligibility_list_item, enrolledDeals, TicketEligibilityAdapter.STATUS.ENROLLED);
            enrolledList.setAdapter(enrolledAdapter);
            noItems.setVisibility(View.GONE);
            enrolledList.setVisibility(View.VISIBLE);
        } else {
            noItems.setVisibility(View.VISIBLE);
            enrolledList.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern, using the available list with the AVAILABLE status, whose rows lead to the
     * enrollment dialogue.
     */
    private void initAvailableDeals(boolean hasAvailable) {
        View noItems = ((RelativeLayout)eligibilityWrap.findViewById(R.id.availableWrap)).findViewById(R.id.noitems_available);
        if (hasAvailable) {
            availableAdapter = new TicketEligibilityAdapter(IFEligibilityActivity.this, R.layout.transit_eligibility_list_item, availableDeals, TicketEligibilityAdapter.STATUS.AVAILABLE);
            availableList.setAdapter(availableAdapter);
            noItems.setVisibility(View.GONE);
            availableList.setVisibility(View.VISIBLE);
        } else {
            noItems.setVisibility(View.VISIBLE);
            availableList.setVisibility(View.GONE);
        }
    }

    /**
     * A row with no tag is ignored; otherwise the tagged deal opens the identifier dialogue.
     */
    public void offerToEnroll(View v) {
        if (v.getTag() != null)
            getIdentifier((PTEligibility)v.getTag());
    }

    /**
     * Activation starts at once on tap, with no confirmation step, and shows the full-screen
     * loader while it runs.
     */
    public void offerToActivate(View v) {
        if (v.getTag() != null)
            setDefault((PTEligibility) v.getTag());
    }

    /**
     * Builds the enrollment dialogue in code: the deal's sign-up instructions, a text field for
     * the identifier, and a spinner button that submits it. Margins and padding come from
     * converting 8 and 10 through getPX.
     */
    private void getIdentifier(final PTEligibility eligibility) {
        String title = IFToolBox.getString(this, R.string.eligibility_enroll_title);
        RelativeLayout content = new RelativeLayout(this);

        int px = IFToolBox.getPX(this, 8.0F);
        int pxPad = IFToolBox.getPX(this, 10.0F);

        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(0, pxPad, 0, pxPad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, px, 0, px);
        TextView hint = new TextView(this);
        hint.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(hint, R.style.info_first_dialogue_labels);
        hint.setText(eligibility.getSignUpInstructions());
        wrapper.addView(hint, params);
        final EditText code = IFActivity.buildEditText(this);
        code.setHint(IFToolBox.getString(this, R.string.eligibility_enroll_label));
        wrapper.addView(code, params);

        final SpinnerButton submit = new SpinnerButton(this);
        submit.setBaseText(StringUtil.getString(R.string.eligibility_find_button_title));
        submit.setSpinText(StringUtil.getString(R.string.loading) + "...");
        // The click handler reads the deal back from the clicked view's tag rather than from the
        // captured parameter.
        submit.setTag(eligibility);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String identifier = code.getText().toString();
                final PTEligibility deal = (PTEligibility) v.getTag();
                // Input that is empty or only whitespace sets an error on the field and keeps the
                // dialogue open; otherwise the trimmed text is sent, so "  1234 " is submitted as
                // "1234".
                if (identifier.trim().length() > 0 && deal != null) {
                    ViewUtils.hideSoftKeyboard(IFEligibilityActivity.this);
                    enroll(code, submit, deal, identifier.trim());
                } else {
                    code.setError(StringUtil.getString(R.string.eligibility_input_error_title));
                    code.requestFocus();
                }
            }
        });

        // The submit button is a fixed 48 (converted by getPX) tall and fills the width.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, IFToolBox.getPX(this, 48.0F));
        buttonParams.setMargins(0, px, 0, px);
        wrapper.addView(submit, buttonParams);

        content.addView(wrapper, params);
        dialogue.newDialogue(title, content, IFDialogue.DIALOGUE_DEFAULT);
    }

    /**
     * Starts the button spinner, then calls the API on a worker thread. Every result branch posts
     * a UI-thread runnable that first stops the spinner.
     */
    private void enroll(final EditText code, final SpinnerButton submit, final PTEligibility eligibility, final String identifier) {
        submit.startSpinner(false);

        Thread enroller = new Thread(new Runnable() {
            @Override
            public void run() {
                String parkerId = ApplicationSettings.getParkerId(IFEligibilityActivity.this);
                String sessionKey = ApplicationSettings.getSessionKey(IFEligibilityActivity.this);
                // The server receives the typed identifier together with the deal's verification
                // id, the same id used to tell enrolled deals from available ones.
                APIResponse response = API.getAssociates(parkerId, identifier, eligibility.getVerificationId(), sessionKey);
                JSONObject responseJSON = response.response;
                if (responseJSON != null) {
                    // A body without a "status" field reads as -1 and takes the failure branch,
                    // like any non-200 value.
                    switch (responseJSON.optInt("status", -1)) {
                        case 200:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submit.stopSpinning();

                                    dialogue.dismiss();
                                    PToaster.makeToast(IFEligibilityActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.eligibility_enroll_success_title), PToaster.ToastType.SUCCESS);

                                    // Reloading moves the newly enrolled deal out of the available
                                    // list; it lands in enrolled or active according to the
                                    // server's default flag.
                                    loadData();
                                }
                            });
                            break;
                        default:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submit.stopSpinning();

                                    // On failure the dialogue stays open with an error on the
                                    // field, so the user can correct the identifier and resubmit.
                                    code.setError(StringUtil.getString(R.string.eligibility_enrollment_failure_title));
                                }
                            });
                            break;
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submit.stopSpinning();
                            showError(ERROR_API);
                        }
                    });
                }
            }
        });
        enroller.start();
    }

    /**
     * Asks the server to make the given deal the default, sending its getIdentifier value rather
     * than its verification id. Success clears the Fares cache and reloads every list. Failure or
     * a missing response redraws the current lists.
     */
    private void setDefault(final PTEligibility eligibility) {

        showLoader(StringUtil.getString(R.string.loading) + "...");

        Thread activator = new Thread(new Runnable() {
            @Override
            public void run() {
                String identification = eligibility.getIdentifier();

                APIResponse response = API.setDefaultDeal(ApplicationSettings.getParkerId(IFEligibilityActivity.this), "" + ApplicationSettings.getOperatorId(IFEligibilityActivity.this),
                        identification, ApplicationSettings.getSessionKey(IFEligibilityActivity.this));
                JSONObject responseJSON = response.response;
                if (responseJSON != null) {
                    switch (responseJSON.optInt("status", -1)) {
                        case 200:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    cancelLoader();
                                    PToaster.makeToast(IFEligibilityActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.eligibility_activation_success_message), PToaster.ToastType.SUCCESS);
                                    // The Fares cache is cleared after a successful activation and
                                    // before the reload.
                                    Fares.invalidateCache();

                                    loadData();
                                }
                            });
                            break;
                        default:
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    cancelLoader();
                                    PToaster.makeToast(IFEligibilityActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.eligibility_activation_failure_message), PToaster.ToastType.ERROR);
                                    // When activation started automatically from loadData, the
                                    // lists are still hidden, so this call is what shows them
                                    // after a failure.
                                    initEligibilityUI();
                                }
                            });
                            break;
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancelLoader();
                            showError(ERROR_API);
                            // The API error is shown first, and the lists are then redrawn from
                            // the data already loaded.
                            initEligibilityUI();
                        }
                    });
                }
            }
        });
        activator.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void navigateBack() {
        safeFinish();
    }


    @Override
    public void onMenuIconClicked() {

    }

    @Override
    public void onBackIconClicked() {
        // The title bar's back icon follows the same path as navigateBack.
        navigateBack();
    }

    @Override
    public void onCartIconClicked() {

    }

    @Override
    public void onButtonClicked() {

    }
}
