/*
 * Shows and saves the user's app options: automatic login, parking reminders and their sound,
 * emailed receipts, splash-screen display, default landing screen and in-app language. onCreate
 * builds the views and sets their visibility from operator settings; loadData then fetches account
 * info on a background thread, and parseLoadResponse sets the server-backed checkboxes on the UI
 * thread before attaching their listeners, so the loaded values don't trigger saves. Checkbox
 * changes either write local settings directly or go through saveData, which posts the reminder
 * and receipt flags to the server. Turning on receipts without a stored email first opens a
 * dialogue that updates the account email. Choosing a new language downloads server strings and
 * restarts at the default activity.
 */
package com.branevia.mobile.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.TextViewCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.CountryHelper;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.LocaleUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IFOptionsActivity extends IFActivity implements IFActivity.Navigation {
    public static final int UPDATE_REQUEST_CODE = 456;
    /**
     * Shared by every instance: index 0 is a display label for the default choice, and each later
     * entry is a locale code such as "en_US". initComponents may replace it with the operator's
     * list, and populateLocaleSpinner and SpinAdapter read whatever it holds then.
     */
    public static String[] localeList = {StringUtil.getString(R.string.default_locale_name), "en_US"};
    ArrayAdapter<String> localeAdapter;
    private CheckBox loginAutomaticallyCheckBox;
    private CheckBox enableReminderCheckBox;
    private CheckBox enableReminderSoundCheckbox;
    private CheckBox emailReceiptCheckBox;
    private CheckBox showSplashAlways;
    private Spinner defaultSpinner;
    private TextView defaultLabel;
    private IFDialogue dialogue;
    private String emailAddress;
    OperatorSettings operatorSettings;
    private Spinner localeSpinner;
    private TextView localeLabel;
    /**
     * Set false before the landing spinner gets its adapter and set true on the first touch, so
     * onItemSelected shows its toast only for a user's choice and not for the selection made in
     * code.
     */
    private boolean userClicked;
    /**
     * Stores "1" or "0" rather than a boolean. While the splash is always shown, the
     * default-landing spinner is disabled and drawn at half opacity, because that choice has no
     * effect then.
     */
    private CompoundButton.OnCheckedChangeListener onSplashShowChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ApplicationSettings.setShowSplashAlways(IFOptionsActivity.this, isChecked == true ? "1" : "0");
            defaultSpinner.setEnabled(!(isChecked == true));
            defaultSpinner.setAlpha(isChecked == true ? 0.5f : 1f);
        }
    };

    /**
     * Checking goes through checkEmail, which may open the email dialogue before anything is
     * saved. Unchecking saves straight away.
     */
    private CompoundButton.OnCheckedChangeListener onEmailReceiptChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                //check email
                checkEmail();
            } else {
                saveData();
            }
        }
    };

    /**
     * Turning reminders off also unchecks and disables the sound box; that setChecked fires the
     * sound listener, which stores false locally. Either way, the reminder flag is sent to the
     * server through saveData.
     */
    private CompoundButton.OnCheckedChangeListener onEnableReminderChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                enableReminderSoundCheckbox.setChecked(false);
                enableReminderSoundCheckbox.setEnabled(false);
            } else {
                enableReminderSoundCheckbox.setEnabled(true);
            }
            saveData();
        }
    };
    /**
     * Reminder sound is kept only in local settings; it is never sent to the server.
     */
    private CompoundButton.OnCheckedChangeListener onEnableReminderSoundChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //save value in application settings
            ApplicationSettings.enableReminderSound(IFOptionsActivity.this, isChecked);
            PToaster.makeToast(IFOptionsActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.ow_save_success_message), PToaster.ToastType.SUCCESS);
        }
    };
    private CompoundButton.OnCheckedChangeListener onLoginAutomaticallyChecked = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //save value in application settings
            ApplicationSettings.setLoginAutomatically(IFOptionsActivity.this, isChecked);
            PToaster.makeToast(IFOptionsActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.ow_save_success_message), PToaster.ToastType.SUCCESS);
        }
    };

    /**
     * Order matters: the layout must be set before initComponents can find views, and loadData
     * needs the localeList and views that initComponents prepares.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_options);
        initUI(STYLE_TITLEBAR_ONLY, IFToolBox.getString(this, R.string.ow_window_title), null, false, this);
        initComponents();
        loadData();
        setAppearance("slideAnimation");
    }

    private void initComponents() {
        dialogue = getDefaultIFDialogue();
        loginAutomaticallyCheckBox = (CheckBox) findViewById(R.id.ifo_autologin_chkbx);
        enableReminderCheckBox = (CheckBox) findViewById(R.id.ifo_enable_reminders_chkbx);
        enableReminderSoundCheckbox = (CheckBox) findViewById(R.id.ifo_reminder_sound_chkbx);
        emailReceiptCheckBox = (CheckBox) findViewById(R.id.ifo_email_receipt_chkbx);
        showSplashAlways = (CheckBox) findViewById(R.id.ifo_show_splash_always);

        localeSpinner = (Spinner) findViewById(R.id.ifo_locale_spinner);
        localeLabel = (TextView) findViewById(R.id.ifo_locale_label);

        defaultSpinner = (Spinner) findViewById(R.id.ifo_def_activity_spinner);
        defaultLabel = (TextView) findViewById(R.id.ifo_def_activity_label);

        if (ApplicationSettings.getFacebookId(IFOptionsActivity.this).length() > 0) {
            loginAutomaticallyCheckBox.setVisibility(View.GONE);
        } else {
            loginAutomaticallyCheckBox.setVisibility(View.VISIBLE);
        }
        loginAutomaticallyCheckBox.setVisibility(View.GONE);
        // Operator settings drive the rest of this method: which language list is offered, which
        // rows are visible and how the splash box starts.
        operatorSettings = IFToolBox.getOperatorSettings(this);

        // A non-empty comma list from the operator replaces the static defaults. For example
        // "en_US,fr_FR" gives {default label, "en_US", "fr_FR"}. Entries are kept exactly as
        // split, with no trimming.
        if(operatorSettings.getLanguagesEnabled() != null && !"".equals(operatorSettings.getLanguagesEnabled())) {

            String[] elements = operatorSettings.getLanguagesEnabled().split(",");

            localeList = new String[elements.length + 1];
            localeList[0] = StringUtil.getString(R.string.default_locale_name);
            for (int i = 0; i < elements.length; i++) {
                localeList[i + 1] = elements[i];
            }

        }

        // Reminder rows appear only for operators that have parking enabled and transit disabled.
        if (operatorSettings.isParkingEnabled() && !operatorSettings.isTransitEnabled()) {
            enableReminderCheckBox.setVisibility(View.VISIBLE);
            enableReminderSoundCheckbox.setVisibility(View.VISIBLE);
        } else {
            enableReminderCheckBox.setVisibility(View.GONE);
            enableReminderSoundCheckbox.setVisibility(View.GONE);
        }

        //disable chooserbox if only one language is supported
        if (localeList.length <= 2){
            localeSpinner.setVisibility(View.GONE);
            localeLabel.setVisibility(View.GONE);
        }

        //keep signed
        loginAutomaticallyCheckBox.setText(StringUtil.getString(R.string.ow_keep_signed_label));
        //enable reminders
        enableReminderCheckBox.setText(StringUtil.getString(R.string.ow_reminders_label));
        //send email receipts
        emailReceiptCheckBox.setText(StringUtil.getString(R.string.ow_email_label));
        //show splash screens everytime
        showSplashAlways.setText(StringUtil.getString(R.string.info_first_options_show_splash));

        //default landing activity
        if (operatorSettings.isTransitEnabled()) {
            loadDefaultLandingActivity();
            defaultLabel.setVisibility(View.VISIBLE);
            defaultSpinner.setVisibility(View.VISIBLE);
        }else{
            defaultLabel.setVisibility(View.GONE);
            defaultSpinner.setVisibility(View.GONE);
        }

        if(operatorSettings.showSplashAlways()) {
            // A null stored value counts as "always show": the box is unchecked only when a value
            // exists and is not "1". The listener is attached after setChecked so this initial
            // state is not written back.
            if (ApplicationSettings.getShowSplashAlways(this) != null && !"1".equals(ApplicationSettings.getShowSplashAlways(this))) {
                showSplashAlways.setChecked(false);
                defaultSpinner.setEnabled(true);
                defaultSpinner.setAlpha(1f);
            } else {
                showSplashAlways.setChecked(true);
                defaultSpinner.setEnabled(false);
                defaultSpinner.setAlpha(0.5f);
            }
            showSplashAlways.setOnCheckedChangeListener(onSplashShowChecked);
        }else {
            showSplashAlways.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the landing spinner with two entries, or three when the route planner is on. Position
     * 0 is the ticket wallet, 1 is active sessions and 2 is the map. The spinner then selects the
     * stored default and writes the user's later choices to LandingPage.
     */
    private void loadDefaultLandingActivity() {
        boolean isRoutePlannerEnabled = operatorSettings.isTransitRoutePlannerEnabled();
        int listSize = isRoutePlannerEnabled ? 3 : 2;
        String[] defaultActivityList = new String[listSize];
        defaultActivityList[0] = StringUtil.getString(R.string.info_first_ticket_wallet_activity_title);
        defaultActivityList[1] = StringUtil.getString(R.string.info_first_session_activity_title);
        if(isRoutePlannerEnabled) {
            defaultActivityList[2] = StringUtil.getString(R.string.info_first_map_activity_title);
        }

        ArrayAdapter<String> defaultActivityAdapter = new ArrayAdapter<>(this, R.layout.transit_spinner_row, R.id.spinnerRow, defaultActivityList);
        defaultActivityAdapter.setDropDownViewResource(R.layout.dropdown_row);
        // Reset before setAdapter and setSelection, because the selection callback that those
        // calls can trigger must not show the change toast.
        userClicked=false;
        defaultSpinner.setAdapter(defaultActivityAdapter);

        // The stored default is matched by simple class name, so renaming one of these activities
        // falls to the default branch, which only logs.
        Class clazz = LandingPage.getDefault();
        if(clazz != null) {
            switch (clazz.getSimpleName()){
                case "IFTransitTicketManagerActivity":
                    defaultSpinner.setSelection(0);
                    break;
                case "IFTransitSessionActivity":
                    defaultSpinner.setSelection(1);
                    break;
                case "IFRoutePlanner":
                    if(isRoutePlannerEnabled){
                        defaultSpinner.setSelection(2);
                    } else {
                        // Reset landing page in this case
                        LandingPage.purge();
                    }
                    break;
                default:
                    PLog.e("Unknown Activity Name. Class Name refactored?");
                    break;
            }
        }
        defaultSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                userClicked = true;
                // Returning false leaves the touch to the spinner's own handling, so the dropdown
                // still opens.
                return false;
            }
        });

        defaultSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // Positions map to pages in the same order the list was built; the selection made
                // in code also runs through here and writes the current default back unchanged.
                switch(position) {
                    case 0:
                        LandingPage.setDefault(LandingPage.Page.TICKET_MANAGER);
                        break;
                    case 1:
                        LandingPage.setDefault(LandingPage.Page.ACTIVE_TICKETS);
                        break;
                    case 2:
                        LandingPage.setDefault(LandingPage.Page.ROUTE_PLANNER);
                        break;
                    default:
                        break;
                }
                if(userClicked)
                    PToaster.makeToast(IFOptionsActivity.this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.info_first_options_app_default_change), PToaster.ToastType.SUCCESS);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
    }

    /**
     * Shows the loader, fills the login box and locale spinner from local state, then fetches
     * account info off the main thread. parseLoadResponse hides the loader when it finishes.
     */
    private void loadData() {
        showLoader(StringUtil.getString(R.string.ow_fetching) + "...");
        loginAutomaticallyCheckBox.setChecked(ApplicationSettings.getLoginAutomatically(this));
        populateLocaleSpinner();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.getAccountInfo(ApplicationSettings.getParkerId(IFOptionsActivity.this),
                        ApplicationSettings.getSessionKey(IFOptionsActivity.this));
                parseLoadResponse(response);
            }
        });
        t.start();
    }

    /**
     * Requests the operator's strings with version "0.0", which matches the reset made when a
     * language is picked, then hands the reply to parseGetStringResponse on the worker thread.
     */
    protected void getServerStrings() {
        final int operatorId = ApplicationSettings.getOperatorId(this);
        showLoader(StringUtil.getString(R.string.ow_fetching) + "...");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.getServerStrings(operatorId, "0.0", ApplicationSettings.getSessionKey(IFOptionsActivity.this));
                parseGetStringResponse(response);
            }
        });
        t.start();
    }

    private void parseGetStringResponse(APIResponse response) {
        PLog.i("strings", "parseGetStringResponse");
        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                int status = jsonResponse.getInt("status");
                // Only 200 applies new strings: it stores the "0_version" value and the whole data
                // object, rebuilds the string table, then reopens the default activity as root and
                // closes this one so screens are rebuilt with the new language. A 204 ("no
                // change") is shown as an API error, like any other status.
                if (status == 200) {
                    cancelLoader();
                    PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.info_first_options_language_changed), PToaster.ToastType.WARNING);
                    JSONObject data = jsonResponse.getJSONObject("data");
                    String strVersion = data.optString("0_version");
                    ApplicationSettings.setServerStringsVersion(this, strVersion);
                    ApplicationSettings.setServerStrings(this, data.toString());
                    StringUtil.createServerStrings();
                    IFToolBox.openDefaultActivityAsRoot(IFOptionsActivity.this);
                    finish();
                } else if (status == 204) {
                    PLog.i("strings", "No change");
                    cancelLoader();
                    showError(ERROR_API);
                } else {
                    cancelLoader();
                    showError(ERROR_API);
                }
            } catch (Exception e) {
                cancelLoader();
                showError(ERROR_API);
            }
        } else {
            cancelLoader();
            showError(ERROR_API);
        }
    }

    /**
     * The listener is attached before the current locale is selected, so that initial selection
     * fires it too; it does nothing there because the chosen code equals the current locale.
     */
    private void populateLocaleSpinner() {

        localeAdapter = new SpinAdapter(this,R.layout.transit_spinner_row, localeList);
        localeAdapter.setDropDownViewResource(R.layout.dropdown_row);

        localeSpinner.setAdapter(localeAdapter);

        localeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                // Index 0 is the default label, not a locale code, so picking it never triggers a
                // download.
                if(position > 0 && !localeList[position].equals(CountryHelper.getLocale(getBaseContext()).toString())){
                    ApplicationSettings.setServerStringsVersion(getBaseContext(), "0.0");
                    ApplicationSettings.setInAppLanguageSetting(getBaseContext(), localeList[position]);
                    getServerStrings();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Log.i(":D", "Nothing to do");
            }
        });

        //set previous choice of the language chooser component
        int localePos = localeAdapter.getPosition(CountryHelper.getLocale(getBaseContext()).toString());
        if (localePos >= 0){
            localeSpinner.setSelection(localePos);
        }
    }

    private void parseLoadResponse(APIResponse response) {
        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                int status = jsonResponse.getInt("status");
                if (status == 200) {
                    JSONObject data = jsonResponse.getJSONObject("data");

                    // getInt throws JSONException when "sendreminder" or "enablereceipt" is
                    // missing, which sends the reply to the error path.
                    final int enableReminder = data.getInt("sendreminder");
                    final boolean enableReminderSound = ApplicationSettings.isEnabledReminderSound(IFOptionsActivity.this);
                    final int emailReceipt = data.getInt("enablereceipt");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the value 1 counts as on; 0 or any other number leaves the box
                            // unchecked.
                            if (enableReminder == 1)
                                enableReminderCheckBox.setChecked(true);
                            else
                                enableReminderCheckBox.setChecked(false);

                            if (enableReminderSound)
                                enableReminderSoundCheckbox.setChecked(true);
                            else
                                enableReminderSoundCheckbox.setChecked(false);
                            if (emailReceipt == 1)
                                emailReceiptCheckBox.setChecked(true);
                            else
                                emailReceiptCheckBox.setChecked(false);
                            cancelLoader();

                            // Listeners are attached only after the loaded values are set, so
                            // these setChecked calls do not start saves or toasts.
                            emailReceiptCheckBox.setOnCheckedChangeListener(onEmailReceiptChecked);
                            enableReminderCheckBox.setOnCheckedChangeListener(onEnableReminderChecked);
                            enableReminderSoundCheckbox.setOnCheckedChangeListener(onEnableReminderSoundChecked);
                            loginAutomaticallyCheckBox.setOnCheckedChangeListener(onLoginAutomaticallyChecked);
                        }
                    });
                } else {
                    cancelLoader();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showError(ERROR_API);
                        }
                    });
                }
            } catch (JSONException e) {
                cancelLoader();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(ERROR_API);
                    }
                });
            }
        } else {
            cancelLoader();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(ERROR_API);
                }
            });
        }
    }

    @Override
    public void navigateBack() {
        // The back icon and system back both go through safeFinish.
        safeFinish();
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    /**
     * The cart, button and menu callbacks of the navigation bar do nothing on this screen.
     */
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
     * Stores the login choice locally, then sends the current reminder and receipt box states to
     * the server on a worker thread. The third argument is always false here.
     */
    private void saveData() {
        showLoader(StringUtil.getString(R.string.ow_saving) + "...");
        ApplicationSettings.setLoginAutomatically(this, loginAutomaticallyCheckBox.isChecked());
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.updateOtherSettings(ApplicationSettings.getParkerId(IFOptionsActivity.this),
                        enableReminderCheckBox.isChecked(),
                        false,
                        emailReceiptCheckBox.isChecked(),
                        ApplicationSettings.getSessionKey(IFOptionsActivity.this));
                parseSaveResponse(response);
            }
        });
        t.start();
    }

    /**
     * Each outcome hides the loader: 200 gives a success toast, and any other status, a JSON error
     * or an empty reply gives an error toast.
     */
    private void parseSaveResponse(APIResponse response) {
        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                int status = jsonResponse.getInt("status");
                if (status == 200) {
                    cancelLoader();
                    PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.ow_save_success_message), PToaster.ToastType.SUCCESS);
                } else {
                    cancelLoader();
                    PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.api_error), PToaster.ToastType.ERROR);
                }
            } catch (JSONException e) {
                cancelLoader();
                PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.api_error), PToaster.ToastType.ERROR);
            }
        } else {
            cancelLoader();
            PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.api_error), PToaster.ToastType.ERROR);
        }
    }

    /**
     * With a known email the receipt choice is saved at once. Otherwise the box is unchecked
     * first, and because its listener is attached, that also runs saveData with receipts off,
     * until the dialogue succeeds.
     */
    private void checkEmail() {
        if (ApplicationSettings.getHasEmailAddress(this)) {
            //send receipts
            saveData();
        } else {
            emailReceiptCheckBox.setChecked(false);
            //get user email and set to true
            getUserEmail();
        }
    }

    /**
     * Builds the email dialogue in code: a hint, an input field and a submit button stacked
     * vertically, with getPX values of 10 for padding and 8 for margins.
     */
    private void getUserEmail() {
        String title = IFToolBox.getString(this, R.string.ph_no_email_title);
        RelativeLayout content = new RelativeLayout(this);
        int px = IFToolBox.getPX(this, 8);
        int pxPad = IFToolBox.getPX(this, 10);
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setPadding(0, pxPad, 0, pxPad);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, px, 0, px);
        TextView hint = new TextView(this);
        hint.setTypeface(ViewUtils.getDefaultTypeFace(this));
        TextViewCompat.setTextAppearance(hint, R.style.info_first_dialogue_labels);
        hint.setText(IFToolBox.getString(this, R.string.ph_no_email_message));
        wrapper.addView(hint, params);
        final EditText email = IFActivity.buildEditText(this);
        wrapper.addView(email, params);
        Button submit = IFActivity.buildButton(this, BUTTON_THEMED);
        submit.setText(IFToolBox.getString(this, R.string.pfw_update));
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // emailAddress is the field that isEmailSemanticValid and updateEmail read, so it
                // must be set before either is called.
                emailAddress = email.getText().toString();
                // Whitespace-only input is reported as empty rather than as a bad format.
                if ("".equals(emailAddress.trim())) {
                    email.setError(StringUtil.getString(R.string.evw_empty_email));
                    email.requestFocus();
                } else if (isEmailSemanticValid()) {
                    dialogue.dismiss();
                    ViewUtils.hideSoftKeyboard(IFOptionsActivity.this);
                    updateEmail();
                } else {
                    email.setError(StringUtil.getString(R.string.evw_invalid_format_title));
                    email.requestFocus();
                }
            }
        });
        wrapper.addView(submit, params);
        content.addView(wrapper, params);
        dialogue.newDialogue(title, content, IFDialogue.DIALOGUE_DEFAULT);
    }

    private boolean isEmailSemanticValid() {
        Pattern emailPattern = Pattern.compile("\\b[\\w.%-]+@[-.\\w]+\\.[A-Za-z]{2,4}\\b");
        return emailPattern.matcher(emailAddress).matches();
    }

    /**
     * Sends the email with the session and verification keys through updateAccountInfo on a worker
     * thread; parseUpdateEmail handles the reply there.
     */
    private void updateEmail() {
        PLog.e("Valid");
        showLoader(IFToolBox.getString(this, R.string.pfw_saving));
        final HashMap<String, String> params = new HashMap<>();
        params.put("emailaddress", emailAddress);
        params.put("sessionKey", ApplicationSettings.getSessionKey(this));
        params.put("ppverifiedparker", ApplicationSettings.getVerificationKey(this));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                APIResponse response = API.updateAccountInfo(params);
                parseUpdateEmail(response);
            }
        });
        t.start();
    }

    private void parseUpdateEmail(APIResponse response) {
        JSONObject jsonResponse = response.response;
        if (jsonResponse != null) {
            try {
                int status = jsonResponse.getInt("status");
                if (status == 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The has-email flag is set before checking the box, so the listener's
                            // checkEmail call goes to saveData instead of reopening the dialogue.
                            ApplicationSettings.setHasEmailAddress(IFOptionsActivity.this, true);
                            emailReceiptCheckBox.setChecked(true);
                            saveData();
                        }
                    });
                } else {
                    onError();
                }
            } catch (Exception e) {
                // Catches any exception, not only JSON ones, so every failure ends in onError.
                PLog.e("Email update Stucked @ " + e.getMessage());
                onError();
            }
        } else {
            onError();
        }
    }

    /**
     * Runs on the UI thread because callers reach it from worker threads; it hides the loader and
     * shows the generic API error.
     */
    private void onError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoader();
                showError(ERROR_API);
            }
        });
    }

    /**
     * Shows locale codes as language names while keeping the raw codes as items, so getPosition
     * and localeList indexes still match the codes.
     */
    public class SpinAdapter extends ArrayAdapter<String>{

        private Context context;
        private String[] values;
        private int resourceId;

        public SpinAdapter(Context context, int resourceId, String[] values) {
            super(context, resourceId, values);
            this.context = context;
            this.values = values;
            this.resourceId = resourceId;
        }

        @Override
        public int getCount(){
            return values.length;
        }

        @Override
        public String getItem(int position){
            return values[position];
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = ( (Activity) context).getLayoutInflater();
            View view = inflater.inflate(resourceId, parent, false);

            TextView label = (TextView) view.findViewById(R.id.spinnerRow);

            // Entries after the first must be codes LocaleUtils accepts, such as "fr_FR". That one
            // shows as the language name in the device's default locale plus its code, for example
            // "French (fr)". Index 0 is shown as it is.
            if(position > 0){
                Locale locale = LocaleUtils.toLocale(values[position]);
                label.setText(locale.getDisplayLanguage() + " (" + locale.getLanguage() + ")");

            }else{
                label.setText(values[position]);
            }

            return label;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown row layout must be a PPTextView at its root for this cast; the labels
            // follow the same rule as getView.
            PPTextView view = (PPTextView) View.inflate(context, R.layout.dropdown_row, null);
            if(position > 0) {
                Locale locale = LocaleUtils.toLocale(values[position]);
                view.setText(locale.getDisplayLanguage() + " (" + locale.getLanguage() + ")");
            }else{
                view.setText(values[position]);
            }
            return view;
        }
    }
}
