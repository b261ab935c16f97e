/*
 * Shows the signed-in user's profile, lets them edit it, and saves it back. onCreate binds the
 * views and starts populate. populate fetches states, countries and account data in that order on
 * one worker thread; the parse methods fill adapters and fields, handing UI work to runOnUiThread.
 * Only after the account data is shown are the ProfileSection objects built, which hide fields and
 * mark required ones using the operator's profile rules. The save button runs saveData, which
 * validates every section, posts the edited values on a worker thread and finishes the activity on
 * success. Picking a country refetches its states, and a failed fetch puts the previous country
 * back.
 */
package com.branevia.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PCountry;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.PState;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the toolbar callbacks from IFActivity.Navigation. Only back and the bottom save
 * button do anything here.
 */
public class IFProfileActivity extends IFActivity implements IFActivity.Navigation {
    /**
     * Taken from the country spinner's touch listener before the user picks a new entry. If the
     * state fetch for the new country fails, it is copied back into currentCountryISO.
     */
    private String previousCountryISO;
    /**
     * Stays null until the country spinner is first touched, so the revert in parseStatesResponse
     * has nothing to restore before then.
     */
    private PCountry previousCountryObject;
    /**
     * ISO code of the country whose states were last requested through the item-selected listener.
     */
    private String currentCountryISO;
    /**
     * "none" means the account has no saved state. Otherwise it holds the abbreviation from the
     * account data, which parseStatesResponse reselects after each state list is loaded.
     */
    private String savedStateAbbr = "none";

    private OperatorSettings operatorSettings;
    /**
     * Stays empty until parseLoadResponse succeeds. Until then saveData has no sections to
     * validate.
     */
    ArrayList<ProfileSection> profileSections = new ArrayList<>();
    /**
     * Per-field rules keyed by the profile field names, read through show() and requires().
     */
    private OperatorSettings.Profile profile;

    // UI elements
    private EditText firstNameTextBox;
    private EditText lastNameTextBox;
    private EditText mailingAddr2TextBox;
    private EditText mailingAddrCityTextBox;
    private EditText mailingAddrStreetTextBox;
    private EditText mailingAddrZipTextBox;
    private EditText phoneTextBox;
    private EditText emailAddressTextBox;
    private Spinner mailingAddrStateSpinner;
    private Spinner countrySpinner;
    private PPTextView userId;

    /**
     * Both adapters stay null until their responses are parsed. Code that reads them checks for
     * null, or runs only after the matching fetch.
     */
    private CountryAdapter countryAdapter;
    private StateAdapter stateAdapter;
    /**
     * Typeface that both adapters' getView apply to the collapsed spinner label.
     */
    private Typeface font;
    /**
     * Replaced by a new list on every successful states response.
     */
    private ArrayList<PState> states;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initUI and before the findViewById calls in
        // initComponents.
        setContentView(R.layout.activity_if_profile);

        // Init the ui
        initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY, IFToolBox.getString(this, R.string.pfa_title), IFToolBox.getString(this, R.string.pfa_save),  false, this);

        // Init the components
        initComponents();

        setAppearance("slideAnimation");
    }

    @Override
    public void onBottomButtonClicked() {
        // The bottom toolbar button is labelled with the save string and submits the form.
        saveData();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }


    @Override
    public void onCartIconClicked() {}

    @Override
    public void onButtonClicked() {}

    @Override
    public void onMenuIconClicked() {}

    @Override
    public void navigateBack() {
        // Toolbar back goes through safeFinish, while onBackButtonClick below calls finish
        // directly.
        safeFinish();
    }

    /**
     * Has the View-argument signature used by layout click handlers.
     */
    public void onBackButtonClick(View view) {
        finish();
    }

    /**
     * Init Profile Sections
     */
    private void initProfileSections() {
        // Each key is also the parameter name saveData sends and the name passed to
        // profile.show/requires, so all three must stay in sync.
        HashMap<String, View> userInfoFields = new HashMap<>();
        userInfoFields.put("firstname", firstNameTextBox);
        userInfoFields.put("lastname", lastNameTextBox);
        userInfoFields.put("phonenumber", phoneTextBox);
        userInfoFields.put("emailaddress", emailAddressTextBox);

        // The address map includes both spinners, but setFieldProperties and checkRequiredFields
        // only mark EditText fields as required.
        HashMap<String, View> userAddrFields = new HashMap<>();
        userAddrFields.put("paddress", mailingAddrStreetTextBox);
        userAddrFields.put("paddress2", mailingAddr2TextBox);
        userAddrFields.put("paddresscity", mailingAddrCityTextBox);
        userAddrFields.put("paddresszip", mailingAddrZipTextBox);
        userAddrFields.put("paddressstateabbreviation", mailingAddrStateSpinner);
        userAddrFields.put("paddresscountry", countrySpinner);

        // Each constructor applies visibility and required markers straight away. That is why this
        // runs only after the loaded values are in the fields: an EditText is flagged only if it
        // is still empty.
        profileSections.add(new ProfileSection(R.id.user_info_header, R.id.user_info_views, userInfoFields));
        profileSections.add(new ProfileSection(R.id.addr_info_header, R.id.user_address_fields, userAddrFields));
    }

    /**
     * Init the components
     */
    private void initComponents() {
        firstNameTextBox = (EditText) findViewById(R.id.first_name);
        lastNameTextBox = (EditText) findViewById(R.id.last_name);
        phoneTextBox = (EditText) findViewById(R.id.ifp_phone);
        emailAddressTextBox = (EditText) findViewById(R.id.ifp_email);
        mailingAddrStreetTextBox = (EditText) findViewById(R.id.ifp_address1);
        mailingAddr2TextBox = (EditText) findViewById(R.id.ifp_address2);
        mailingAddrCityTextBox = (EditText) findViewById(R.id.ifp_city);
        mailingAddrStateSpinner = (Spinner) findViewById(R.id.ifp_state);
        mailingAddrZipTextBox = (EditText) findViewById(R.id.ifp_zip);
        countrySpinner = (Spinner) findViewById(R.id.ifp_country);

        userId = (PPTextView) findViewById(R.id.user_id_value);
        // Appends the parker id to whatever label text the layout already supplies.
        userId.setText(userId.getText() + ApplicationSettings.getParkerId(this));

        operatorSettings = IFToolBox.getOperatorSettings(this);
        profile = operatorSettings.profile;

        // Must follow the operatorSettings and profile assignments, because the worker thread
        // reads profile straight away.
        populate();
    }

    /**
     * Makes the three calls one after another on one thread, so states and countries are parsed
     * before the account data. The state adapter's setup runnable is therefore queued on the UI
     * thread ahead of the account runnable. The country adapter is assigned directly on this
     * thread, so the saved state and country can usually be selected as soon as the fields are
     * filled.
     */
    private void populate() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // States
                if(profile.show("paddressstateabbreviation")) {
                    // The loader text changes for each step. Each parse method dismisses it on its
                    // own success or failure.
                    showLoader(StringUtil.getString("lpnw_fetching_states") + "...");
                    APIResponse responseStates = API.getStates(
                                                    operatorSettings.getCountriesStateSelector(),
                                                    ApplicationSettings.getSessionKey(IFProfileActivity.this));
                    parseStatesResponse(responseStates);
                }

                // Countries
                if(profile.show("paddresscountry")) {
                    showLoader(StringUtil.getString("ws_get_progress_message") + "...");
                    APIResponse responseCountries = API.callApiFunction("getcountries",
                                                    new HashMap<String, String>(),
                                                    ApplicationSettings.getSessionKey(IFProfileActivity.this));
                    parseCountriesResponse(responseCountries);
                }

                // Profile data
                showLoader(StringUtil.getString(R.string.pfw_fetching_details)+"...");
                // This fetch always runs, whatever the profile shows, because it supplies the
                // field values and triggers initProfileSections.
                APIResponse responseAcc = API.getAccountInfo(ApplicationSettings.getParkerId(IFProfileActivity.this),
                                          ApplicationSettings.getSessionKey(IFProfileActivity.this));
                parseLoadResponse(responseAcc);
            }
        });
        t.start();
    }

    /**
     * Runs on the save worker thread. Only status 200 finishes the activity. Any other status or a
     * JSON error shows the API error. A null response just dismisses the loader, with no message.
     */
    private void parseSaveResponse(APIResponse response) {

        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                int status = jsonResponse.getInt("status");
                if (status == 200) {
                    cancelLoader();
                    PToaster.makeToast(this, (ViewGroup)getWindow().getDecorView(), StringUtil.getString(R.string.pfw_save_success_message), PToaster.ToastType.SUCCESS);
                    // When an email-receipt flow opened this screen, the flag is cleared and
                    // RESULT_OK tells the caller that the profile was saved.
                    if(ApplicationSettings.getIsEmailReceiptInProgress(this)) {
                        ApplicationSettings.setIsEmailReceiptInProgress(this, false);
                        setResult(RESULT_OK);
                    }
                    // Compares untrimmed length, so text made only of spaces still counts as
                    // having an email address.
                    if (this.emailAddressTextBox.length() > 0) {
                        ApplicationSettings.setHasEmailAddress(this, true);
                    }
                    else {
                        ApplicationSettings.setHasEmailAddress(this, false);
                    }
                    // Drops the cached profile so later readers see the saved values.
                    Parker.invalidateProfileInfo();
                    finish();
                } else {
                    cancelLoader();
                    showError(ERROR_API);
                }

            } catch (JSONException e) {
                cancelLoader();
                showError(ERROR_API);
            }
        } else {
            cancelLoader();
        }
    }

    /**
     * Triggered by every country selection, including selections made in code. The loader is shown
     * from the calling thread before the request starts.
     */
    private void populateStateSpinner(final String countryISO) {
        showLoader(StringUtil.getString("lpnw_fetching_states") + "...");

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.getStates(countryISO, ApplicationSettings.getSessionKey(IFProfileActivity.this));
                parseStatesResponse(response);
            }
        });

        t.start();
    }

    /**
     * Expects data.stateabbreviation to be an array of strings. Each string becomes a PState whose
     * name is the abbreviation itself.
     */
    private void parseStatesResponse(APIResponse response) {
        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                int status = jsonResponse.getInt("status");
                if(status == 200) {
                    cancelLoader();

                    JSONArray statesArray = jsonResponse.getJSONObject("data").optJSONArray("stateabbreviation");
                    states = new ArrayList<>();

                    for (int i=0; i<statesArray.length(); i++) {
                        states.add(new PState(statesArray.getString(i)));
                    }

                    // The first response creates and attaches the adapter. Later responses reuse
                    // it.
                    if(stateAdapter == null) {
                        final Context activity = this;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                stateAdapter = new StateAdapter(activity, R.layout.transit_spinner_row, R.id.spinnerRow, states);
                                stateAdapter.setDropDownViewResource(R.layout.dropdown_row);
                                mailingAddrStateSpinner.setAdapter(stateAdapter);
                            }
                        });
                    } else {
                        // The adapter keeps the list it was built with (its values field), so the
                        // new states are copied into it with clear/addAll instead of being swapped
                        // in. Selection is reset to the first entry.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                stateAdapter.clear();

                                stateAdapter.addAll(states);
                                stateAdapter.notifyDataSetChanged();
                                mailingAddrStateSpinner.setSelection(0);
                            }
                        });
                    }

                    // Posted after the create/refill runnable, so stateAdapter is set when this
                    // runs. Selection order: the saved abbreviation, then the operator's default
                    // state, then index 0. Example: savedStateAbbr "none" gives -1; if the default
                    // state is not in the list either, the first state is chosen.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            int abbrPos = savedStateAbbr.equals("none") ? -1 : stateAdapter.getPosition(savedStateAbbr);
                            if (abbrPos > -1) {
                                mailingAddrStateSpinner.setSelection(abbrPos);
                            } else{
                                abbrPos = stateAdapter.getPosition(operatorSettings.getDefaultState());
                                if(abbrPos > -1) {
                                    mailingAddrStateSpinner.setSelection(abbrPos);
                                }
                                else {
                                    mailingAddrStateSpinner.setSelection(0);
                                }
                            }
                        }
                    });
                } else {
                    // A non-200 status alerts the user and undoes the country change. Setting the
                    // spinner back to the previous country fires the item listener again, which
                    // refetches that country's states.
                    cancelLoader();
                    ViewUtils.alert(this, StringUtil.getString("lpnw_states_error_title"), StringUtil.getString("lpnw_states_error_message"));
                    currentCountryISO = previousCountryISO;

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Nothing to put back before the user has touched the country spinner.
                            if (previousCountryObject != null)
                                countrySpinner.setSelection(countryAdapter.getPosition(previousCountryObject.getName()));
                        }
                    });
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
     * Expects data to be an array of country objects. The adapter is built on the worker thread
     * and attached on the UI thread.
     */
    private void parseCountriesResponse(APIResponse response) {
        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                int status = jsonResponse.getInt("status");
                if(status == 200) {
                    cancelLoader();
                    JSONArray countriesArray = jsonResponse.getJSONArray("data");
                    PCountry[] countries = new PCountry[countriesArray.length()];
                    for (int i=0; i<countriesArray.length(); i++) {
                        countries[i] = new PCountry((JSONObject)countriesArray.get(i));

                        // Display names are changed before the adapter is built, so name lookups
                        // through CountryAdapter.getPosition see "United States" and never the
                        // long form.
                        if(countries[i].getName().equals("United States of America")) {
                            countries[i].setName("United States");
                        }
                    }
                    countryAdapter = new CountryAdapter(this, R.layout.transit_spinner_row, R.id.spinnerRow, countries);
                    countryAdapter.setDropDownViewResource(R.layout.dropdown_row);

                    runOnUiThread(new Runnable() {
                        public void run() {
                            countrySpinner.setAdapter(countryAdapter);
                        }
                    });

                    // Runs on every touch, before the new choice is made, to record the country
                    // being left. Returning false leaves the touch to the spinner's own handling.
                    countrySpinner.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch (View view, MotionEvent event){
                            previousCountryObject = countryAdapter.getItem(countrySpinner.getSelectedItemPosition());
                            previousCountryISO = previousCountryObject.getIsoCode();
                            view.performClick();

                            return false;
                        }
                    });

                    // Every selection change, whether by the user, by setCountrySpinner or by the
                    // failure revert, fetches the states for the newly selected country.
                    countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                        @Override
                        public void onItemSelected(AdapterView<?> parentView, View selectedView, int position, long id) {
                            currentCountryISO = countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode();
                            populateStateSpinner(currentCountryISO);
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parentView) {
                            Log.i("Nothing selected", ":[");
                        }
                    });

                    ApplicationSettings.getCountryIsoCode(this);

                } else {
                    // Passes the status as a string so the 404 check in handleSpinnerFailure can
                    // compare it as text.
                    handleSpinnerFailure(jsonResponse.getString("status"));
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
     * Runs on the populate thread. On status 200 it reads each field from data, mapping JSON null
     * to "", then fills the views on the UI thread. Any failure shows the API error, and the
     * sections are then never built.
     */
    private void parseLoadResponse(APIResponse response) {
        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                int status = jsonResponse.getInt("status");
                if(status == 200) {
                    JSONObject data = jsonResponse.getJSONObject("data");

                    final String firstName, lastName, phoneNumber, emailAddress,
                            addrStreet, addr2, addrCity, addrState, addrZip, addrCountryIsoCode, emailtype_id, phonetype_id;

                    // Note the key mapping: the response uses address, city, zipcode and
                    // country_abbreviation, while the save parameters use the paddress* names.
                    firstName = data.isNull("firstname") ? "" : data.getString("firstname");
                    lastName = data.isNull("lastname") ? "" : data.getString("lastname");
                    phoneNumber = data.isNull("phonenumber") ? "" : data.getString("phonenumber");
                    emailAddress = data.isNull("emailaddress") ? "" : data.getString("emailaddress");
                    addrStreet = data.isNull("address") ? "" : data.getString("address");
                    addr2 = data.isNull("address2") ? "" : data.getString("address2");
                    addrCity = data.isNull("city") ? "" : data.getString("city");
                    addrState = data.isNull("stateabbreviation") ? "" : data.getString("stateabbreviation");
                    addrZip = data.isNull("zipcode") ? "" : data.getString("zipcode");
                    addrCountryIsoCode = data.isNull("country_abbreviation") ? "" : data.getString("country_abbreviation");
                    emailtype_id = data.isNull("emailtype_id") ? "" : data.getString("emailtype_id");
                    phonetype_id = data.isNull("phonetype_id") ? "" : data.getString("phonetype_id");

                    // Only non-blank values are written, so a field with no value keeps what the
                    // layout set.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if(firstName.trim().length() > 0) {
                                firstNameTextBox.setText(firstName);
                            }
                            if(lastName.trim().length() > 0) {
                                lastNameTextBox.setText(lastName);
                            }
                            if(phoneNumber.trim().length() > 0) {
                                phoneTextBox.setText(ViewUtils.formatPhoneNumber(phoneNumber));

                                // Type ids "1" and "2" lock the phone field. Focus then moves from
                                // last name straight to email, skipping the disabled phone box.
                                if (phonetype_id.equals("1") || phonetype_id.equals("2")) {
                                    disableInput(phoneTextBox);
                                    lastNameTextBox.setNextFocusDownId(R.id.ifp_email);
                                }
                            }
                            if(emailAddress.trim().length() > 0) {
                                // A stored email sets the has-email flag. checkRequiredFields
                                // later uses that flag to block clearing the address.
                                ApplicationSettings.setHasEmailAddress(IFProfileActivity.this, true);
                                ApplicationSettings.setEmail(IFProfileActivity.this, emailAddress);
                                emailAddressTextBox.setText(emailAddress);

                                if (emailtype_id.equals("1") || emailtype_id.equals("2")) {
                                    disableInput(emailAddressTextBox);
                                }
                            }
                            else {
                                ApplicationSettings.setHasEmailAddress(IFProfileActivity.this, false);
                            }
                            if(addrStreet.trim().length() > 0) {
                                mailingAddrStreetTextBox.setText(addrStreet);
                            }
                            if(addr2.trim().length() > 0) {
                                mailingAddr2TextBox.setText(addr2);
                            }
                            if(addrCity.trim().length() > 0) {
                                mailingAddrCityTextBox.setText(addrCity);
                            }
                            // Keeps the abbreviation for parseStatesResponse. If the state list is
                            // already loaded, it is also selected here.
                            if(addrState.trim().length() > 0) {
                                savedStateAbbr = addrState;
                                if(savedStateAbbr != null && stateAdapter != null) {
                                    mailingAddrStateSpinner.setSelection(stateAdapter.getPosition(addrState));
                                }
                            }
                            else {
                                savedStateAbbr = "none";
                                mailingAddrStateSpinner.setSelection(0);
                            }
                            if(addrZip.trim().length() > 0) {
                                mailingAddrZipTextBox.setText(addrZip);
                            }
                            // Country selection depends on countryAdapter already existing, which
                            // populate arranges by fetching countries first.
                            if(addrCountryIsoCode.trim().length() > 0) {
                                Log.i("COUNTRY ISO CODE", addrCountryIsoCode);
                                setCountrySpinner(addrCountryIsoCode);
                            }

                            cancelLoader();
                            // Built last so the required markers reflect the loaded values, not
                            // empty fields.
                            initProfileSections();
                        }
                    });
                } else {
                    cancelLoader();
                    showError(ERROR_API);
                }
            } catch (JSONException e) {
                cancelLoader();
                showError(ERROR_API);
            }
        } else {
            cancelLoader();
            showError(ERROR_API);
        }

        // Logged from the worker thread, possibly before the runnable above has updated the flag.
        PLog.i("has emailaddress flag = " + ApplicationSettings.getHasEmailAddress(this));
    }

    /**
     * Compares ISO codes ignoring case and selects the first match. It does nothing if the
     * countries are not loaded or no code matches.
     */
    private void setCountrySpinner(String countryIsoCode) {
        if (countryIsoCode != null && countryAdapter != null) {
            for (final PCountry country : countryAdapter.values) {
                if (countryIsoCode.equalsIgnoreCase(country.getIsoCode())) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Passing the PCountry object calls ArrayAdapter's inherited item
                            // lookup, not the name-based getPosition(String) overload in
                            // CountryAdapter.
                            countrySpinner.setSelection(countryAdapter.getPosition(country));
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * The loader is always dismissed on the UI thread. Only status "404" shows an alert; any other
     * status fails silently.
     */
    private void handleSpinnerFailure(String status) {
        runOnUiThread(new Runnable() {
            public void run() {
                cancelLoader();
            }
        });

        if(status.equals("404")) {
            ViewUtils.alert(this, StringUtil.getString(R.string.ws_not_found_title), StringUtil.getString(R.string.ws_not_found_message));
        }
    }

    /**
     * Ties a header label and a field container to a map of field name to view. The constructor
     * applies the profile's show and required rules at once.
     */
    private class ProfileSection {
        int labelId, fieldContainerId;
        HashMap<String, View> fields;

        public ProfileSection(int labelId, int fieldContainerId, HashMap<String, View> fields) {
            this.labelId = labelId;
            this.fieldContainerId = fieldContainerId;
            this.fields = fields;

            setFieldProperties();
        }

        public int getLabelId() {
            return labelId;
        }

        public void setLabelId(int labelId) {
            this.labelId = labelId;
        }

        public HashMap<String, View> getFields() {
            return fields;
        }

        /**
         * Hides each field the profile does not show, and puts the required error on required
         * EditTexts that are still empty. Spinners are never flagged as required.
         */
        public void setFieldProperties() {
            Iterator i = getFields().entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry<String, View> entry = (Map.Entry<String, View>)i.next();
                View field = entry.getValue();
                String fieldName = entry.getKey();

                if(!profile.show(fieldName)) {
                    field.setVisibility(View.GONE);
                }
                if(profile.requires(fieldName)) {
                    if (field instanceof EditText) {
                        EditText editText = (EditText)field;
                        if(editText.getText().toString().equals(""))
                            editText.setError(StringUtil.getString(R.string.required));
                    }
                }
            }

            // show the section unless all of its fields are invisible
            if(!allInvisible((ViewGroup)findViewById(fieldContainerId))) {
                // Nothing here hides the header or container. A section whose children are all
                // invisible keeps whatever visibility the layout gave it.
                findViewById(labelId).setVisibility(View.VISIBLE);
                findViewById(fieldContainerId).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Checks every EditText in the section without stopping at the first problem, so all
         * failing fields are flagged in one pass. For example, a blank required last name and a
         * malformed email both set allGood to false. Values are trimmed before checking.
         */
        public boolean checkRequiredFields() {
            boolean allGood = true;

            Iterator i = getFields().entrySet().iterator();
            while(i.hasNext()) {
                Map.Entry<String, View> entry = (Map.Entry<String, View>)i.next();
                View field = entry.getValue();
                String fieldName = entry.getKey();

                if (field instanceof EditText) {
                    EditText editText = (EditText)field;

                    String text = editText.getText().toString().trim();

                    // Clearing an email that was already on file is refused with a warning toast.
                    // A non-empty value must match Patterns.EMAIL_ADDRESS.
                    if ("emailaddress".equals(fieldName) && profile.show(fieldName)) {
                        if (ApplicationSettings.getHasEmailAddress(IFProfileActivity.this) && "".equals(text)) {
                            editText.requestFocus();
                            // The inline error is cleared so the toast is the only message for
                            // this field.
                            editText.setError(null);

                            PToaster.makeToast(IFProfileActivity.this, (ViewGroup)getWindow().getDecorView(), StringUtil.getString(R.string.info_first_profile_email_remove_warn), PToaster.ToastType.ERROR);

                            allGood = false;
                        }

                        else if (!"".equals(text) && !Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                            editText.requestFocus();
                            editText.setError(null);

                            PToaster.makeToast(IFProfileActivity.this, (ViewGroup)getWindow().getDecorView(), StringUtil.getString(R.string.evw_invalid_format_title), PToaster.ToastType.ERROR);

                            allGood = false;
                        }
                    }

                    // A phone number is checked only when it is shown and non-empty. An empty
                    // phone number passes here and is caught only by the required check below.
                    if ("phonenumber".equals(fieldName) && profile.show(fieldName) && !"".equals(text) && !Patterns.PHONE.matcher(text).matches()) {
                        editText.requestFocus();
                        editText.setError(null);

                        PToaster.makeToast(IFProfileActivity.this, (ViewGroup)getWindow().getDecorView(), StringUtil.getString(R.string.mvw_phonenumber_error_title), PToaster.ToastType.ERROR);

                        allGood = false;
                    }

                    // Runs for every EditText whether or not it is shown, so a required field that
                    // is hidden still blocks saving while it is empty.
                    if (profile.requires(fieldName) && "".equals(text)) {
                        editText.setError(StringUtil.getString(R.string.required));
                        allGood = false;
                    }
                }
            }

            return allGood;
        }

        // Check if all fields are invisible
        private boolean allInvisible(ViewGroup container) {
            for (int i = 0; i < container.getChildCount(); i++) {
                if (container.getChildAt(i).getVisibility() == View.VISIBLE) {
                    return false;
                }
            }
            return true;
        }

    }

    private void saveData() {
        boolean checkPassed = true;

        // Stops at the first section that fails, so the address section is not checked, and shows
        // no markers, until the user-info section passes.
        for(ProfileSection s : profileSections) {
            if(!s.checkRequiredFields()) {
                return;
            }
        }

        final String strSelectedCountry;
        final String strSelectedStateAbbr;

        // The country is sent as the ISO code of the selected entry, not its display name. A
        // hidden field, or one whose countries have not loaded, is sent as an empty string.
        if(profile.show("paddresscountry") && countrySpinner.getSelectedItem() != null)
            strSelectedCountry = countryAdapter.getItem(countrySpinner.getSelectedItemPosition()).getIsoCode();
        else
            strSelectedCountry = "";

        // The state's getName() value is what gets sent as the abbreviation, because PState
        // entries are built from the abbreviation strings. No state list, no selection: "".
        if(profile.show("paddressstateabbreviation") && mailingAddrStateSpinner.getSelectedItem() != null)
            strSelectedStateAbbr = ((PState)mailingAddrStateSpinner.getSelectedItem()).getName();
        else
            strSelectedStateAbbr = "";

        // Text fields are sent as typed. Trimming applies only to the validation checks, not to
        // the values sent.
        final HashMap<String, String> params = new HashMap<>();
        params.put("firstname", firstNameTextBox.getText().toString());
        params.put("lastname", lastNameTextBox.getText().toString());
        params.put("phonenumber", phoneTextBox.getText().toString());
        params.put("emailaddress", emailAddressTextBox.getText().toString());
        params.put("paddress", mailingAddrStreetTextBox.getText().toString());
        params.put("paddress2", mailingAddr2TextBox.getText().toString());
        params.put("paddresscity", mailingAddrCityTextBox.getText().toString());
        params.put("paddressstateabbreviation", strSelectedStateAbbr);
        params.put("paddresscountry", strSelectedCountry);
        params.put("paddresszip", mailingAddrZipTextBox.getText().toString());
        // The session and verification keys come from ApplicationSettings, not from the form.
        params.put("sessionKey", ApplicationSettings.getSessionKey(this));
        params.put("ppverifiedparker", ApplicationSettings.getVerificationKey(this));

        if(checkPassed) {
            showLoader(StringUtil.getString(R.string.pfw_saving) + "...");

            // The network call must stay off the UI thread. parseSaveResponse then runs on this
            // worker thread.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    APIResponse response = API.updateAccountInfo(params);
                    parseSaveResponse(response);
                }
            });

            t.start();
        }
    }

    public void onPrivacyClick(View view) {
        // Opens the operator's privacy URL with ACTION_VIEW, leaving it to whichever app handles
        // the link.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(operatorSettings.getPrivacyURL()));
        startActivity(browserIntent);
    }

    public final static boolean isValidEmail(CharSequence target) {
        // A null input returns false instead of reaching the matcher.
        return (target == null) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void disableInput(TextView tv) {
        tv.setEnabled(false);
        // Greys the text as well as disabling it, so a locked value looks different from an
        // editable one.
        tv.setTextColor(ContextCompat.getColor(this, R.color.disabled));
    }

    /**
     * Backed by the fixed array of countries that parseCountriesResponse built. getCount and
     * getItem read that array directly.
     */
    private class CountryAdapter extends ArrayAdapter<PCountry> {
        private Context context;
        private PCountry[] values;
        private int resourceId;

        public CountryAdapter(Context context, int resource, int textViewResourceId, PCountry[] values) {
            super(context, resource, textViewResourceId, values);
            this.context = context;
            this.values = values;
            this.resourceId = resource;
        }

        @Override
        public int getCount(){
            return values.length;
        }

        @Override
        public PCountry getItem(int position){
            return values[position];
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(resourceId, parent, false);
            }

            TextView label = (TextView) row.findViewById(R.id.spinnerRow);
            label.setTypeface(font);
            label.setText(values[position].getName());

            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            PPTextView textView = (PPTextView) View.inflate(context, R.layout.dropdown_row, null);
            textView.setText(values[position].getName());

            return textView;
        }

        /**
         * Exact, case-sensitive match on display name, returning -1 when none matches. The failure
         * revert uses it with the previous country's name.
         */
        public int getPosition(String countryName) {
            for (int i=0; i<this.values.length; i++) {
                if (this.values[i].getName().equals(countryName)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Backed by the list passed in at construction. Later refills in parseStatesResponse change
     * that same list through clear/addAll.
     */
    private class StateAdapter extends ArrayAdapter<PState> {
        private Context context;
        private ArrayList<PState> values;
        private int resourceId;

        public StateAdapter(Context context, int resource, int textViewResourceId, ArrayList<PState> states) {
            super(context, resource, textViewResourceId, states);
            this.context = context;
            this.values = states;
            this.resourceId = resource;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public PState getItem(int position) {
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = ((Activity)context).getLayoutInflater();
                row = inflater.inflate(resourceId, parent, false);
            }

            TextView label = (TextView) row.findViewById(R.id.spinnerRow);
            label.setTypeface(font);
            label.setText(values.get(position).getName());

            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            PPTextView textView = (PPTextView) View.inflate(context, R.layout.dropdown_row, null);
            textView.setText(values.get(position).getName());

            return textView;
        }

        /**
         * Compares against PState names, which are the abbreviations, so an abbreviation from the
         * account data or the operator default can be matched directly. Returns -1 when none
         * matches.
         */
        public int getPosition(String addrState) {
            for (int i=0; i<this.values.size(); i++) {
                if (this.values.get(i).getName().equals(addrState)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
