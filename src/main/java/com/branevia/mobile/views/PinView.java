/*
 * Provides the PIN screen of the login flow in three modes chosen by flags set from outside. A
 * returning user enters a PIN to authenticate and may start a reset. A new user creates and
 * confirms a PIN, which is saved and then used to authenticate. A PIN reset confirms a new PIN,
 * updates it, accepts the stored bypass id and then authenticates. viewDidEnter clears the inputs
 * and applies the mode's texts, so the flags must be set before it runs. Authentication results go
 * through the shared authCallback: success stores the session key and completes login, and
 * failures show field errors or switch the screen into app-lock handling. Network callbacks update
 * widgets by posting to the hosting Activity's UI thread, and parentFragment must be set before
 * the reset or app-lock paths run.
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.fragments.LoginFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.ui.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PinView extends LoginView<LoginReceiver> implements LoginEventReceiver {

    AuthUtils au;
    TextView title;
    TextView instruction;
    EditText codeInput;
    EditText codeConfirmation;
    SpinnerButton submitButton;
    Button resetButton;
    Button backButton;
    Button cancelButton;
    OperatorSettings operatorSettings;
    /**
     * Captured on submit and read later by authenticate() and by the app-switch retry, so it holds
     * the last submitted entry, not the live field text.
     */
    String pin;
    /**
     * Filled from the "bypassid" value of the reset-bypass check and sent back with
     * acceptedPinResetBypass after the PIN update succeeds.
     */
    String bypassId;
    boolean isNewUser = false;
    boolean isPinReset = false;
    LoginFragment parentFragment;

    public PinView(Context context) {
        super(context);
        init();
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void init() {

        // Settings are read first because the blocked-app message later shows their help number.
        operatorSettings = IFToolBox.getOperatorSettings(getContext());

        inflate(getContext(), R.layout.view_pin, this);

        title = (TextView) findViewById(R.id.pin_title);
        instruction = (TextView) findViewById(R.id.pin_verification_title);
        backButton = (Button) findViewById(R.id.pin_back_button);
        cancelButton = (Button) findViewById(R.id.pin_cancel_button);

        au = new AuthUtils(getContext());
        codeInput = (EditText)findViewById(R.id.pin_code_field);
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // In the create modes, focus jumps to the confirmation field once four characters
                // are typed, matching the length that validate requires.
                if ((isNewUser() || isPinReset()) && s.length() == 4) {
                    codeConfirmation.requestFocus();
                }
            }
        });
        codeConfirmation = (EditText)findViewById(R.id.pin_code_field_confirm);

        submitButton = (SpinnerButton) findViewById(R.id.pin_action_button);
        resetButton = (Button) findViewById(R.id.pin_reset_button);
        resetButton.setText(StringUtil.getString(R.string.info_first_enter_pin_alert_reset));
        resetButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

        resetButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is locked and shows a waiting text while the bypass check runs;
                // setResetButtonEnabled restores its text and underline.
                resetButton.setEnabled(false);
                resetButton.setPaintFlags(0);
                resetButton.setText(StringUtil.getString(R.string.please_wait) + " ..");
                au.checkForPinResetBypass(new AuthCallback<APIResponse>() {
                    @Override
                    public void onSuccess(APIResponse apiResponse) {
                        JSONObject response = apiResponse.response;
                        try {
                            JSONObject responseData = response.optJSONObject("data");
                            // Without a data object the previous bypassId stays in place, yet the
                            // fragment is still asked to start the reset.
                            if (responseData != null) {
                                bypassId = responseData.optString("bypassid");
                            }

                            ((Activity)getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    parentFragment.initiatePinReset(false);
                                }
                            });

                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(APIResponse apiResponse) {
                        ((Activity)getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A failed bypass check sends the user to card update instead of
                                // the reset flow.
                                parentFragment.openCardUpdateActivity();
                            }
                        });

                    }
                });
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in the field rather than a local because the later authenticate() call
                // and the app-switch retry read it from there.
                pin = codeInput.getText().toString();
                String confirmPin = codeConfirmation.getText().toString();

                // validate also hides the keyboard and starts the spinner when the length is
                // right, which is why every mismatch branch below stops the spinner again.
                if (validate()) {
                    if (isNewUser()) {
                        Log.i("PinView", "Saving parker");
                        // For example, "1234" against "1243" fails here: the error is set on the
                        // confirmation field and no request is sent.
                        if (!valuesMatch(pin, confirmPin)) {
                            codeConfirmation.requestFocus();
                            codeConfirmation.setError(StringUtil.getString(R.string.cpw_try_again_message));
                            submitButton.stopSpinning();
                        } else {
                            au.saveParker(new AuthCallback<APIResponse>() {
                                @Override
                                public void onSuccess(APIResponse apiResponse) {
                                    parseSaveParkerResponse(apiResponse, pin);
                                }

                                @Override
                                public void onFailure(APIResponse apiResponse) {
                                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            submitButton.stopSpinning();
                                        }
                                    });
                                }
                            }, pin);
                        }
                    } else if (isPinReset()) {
                        if (!valuesMatch(pin, confirmPin)) {
                            codeConfirmation.requestFocus();
                            codeConfirmation.setError(StringUtil.getString(R.string.cpw_try_again_message));
                            submitButton.stopSpinning();
                        } else {
                            au.updateParker( new AuthCallback<APIResponse>() {
                                @Override
                                public void onSuccess(APIResponse apiResponse) {
                                    // The bypass is acknowledged with no callback; clearing the
                                    // reset flag afterwards makes the following authenticate, and
                                    // any later submit, take the plain returning-user path.
                                    au.acceptedPinResetBypass(null, bypassId);
                                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            submitButton.stopSpinning();
                                            setPinReset(false);
                                            authenticate();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(APIResponse apiResponse) {
                                    PToaster.makeToast(getContext(), PinView.this, StringUtil.getString(R.string.api_error_toast), PToaster.ToastType.ERROR);
                                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            submitButton.stopSpinning();
                                        }
                                    });
                                }
                            }, pin );
                        }
                    } else {
                        // Returning users go straight to authentication with the entered PIN.
                        authenticate();
                    }

                }
            }
        });
    }

    /**
     * Every authentication started from the submit button routes its result through the shared
     * authCallback.
     */
    private void authenticate() {
        au.authenticate(authCallback, pin);
    }

    /**
     * Sets the view text
     */
    private void setViews() {
        // Reset is tested before new user, so if both flags are set the reset texts win; the two
        // create modes differ only in their title.
        if (isPinReset()) {
            title.setText(StringUtil.getString(R.string.lw_reset_pin_title));
            instruction.setText(StringUtil.getString(R.string.cpw_create_label));
            resetButton.setVisibility(View.GONE);
            codeInput.setHint(StringUtil.getString(R.string.evw_pin_empty_text));
            codeConfirmation.setHint(StringUtil.getString(R.string.cpw_confirm_pin_empty_text));
            codeConfirmation.setVisibility(VISIBLE);
            submitButton.setBaseText(StringUtil.getString(R.string.info_first_create_pin_save));
            submitButton.setSpinText(StringUtil.getString(R.string.info_first_create_pin_loading) + "...");
        } else if (this.isNewUser) {
            title.setText(StringUtil.getString(R.string.cpw_window_title));
            instruction.setText(StringUtil.getString(R.string.cpw_create_label));
            codeInput.setHint(StringUtil.getString(R.string.evw_pin_empty_text));
            codeConfirmation.setHint(StringUtil.getString(R.string.cpw_confirm_pin_empty_text));
            codeConfirmation.setVisibility(VISIBLE);
            resetButton.setVisibility(View.GONE);
            submitButton.setBaseText(StringUtil.getString(R.string.info_first_create_pin_save));
            submitButton.setSpinText(StringUtil.getString(R.string.info_first_create_pin_loading) + "...");
        } else { // Old user
            title.setText(StringUtil.getString(R.string.info_first_enter_pin_alert_title));
            instruction.setText(StringUtil.getString(R.string.lw_pin_label));
            resetButton.setVisibility(VISIBLE);
            codeInput.setHint(StringUtil.getString(R.string.lw_pin_hint_text));
            codeConfirmation.setVisibility(View.GONE);
            submitButton.setBaseText(StringUtil.getString(R.string.info_first_enter_pin_alert_submit));
            submitButton.setSpinText(StringUtil.getString(R.string.info_first_enter_pin_alert_loading) + "...");
        }
    }

    /**
     * Parses the API response from a login authentication attempt
     */
    private void parseAuthenticationResponse(APIResponse apiResponse) {
        JSONObject response = apiResponse.response;
        if (response != null) {
            try {
                // Only a body status of 200 acts: the session key from data.ppsessiondata is
                // stored before login completes.
                if (response.getInt("status") == 200) {
                    JSONObject data = (JSONObject) response.opt("data");
                    String sessionKey = data.getString("ppsessiondata");
                    ApplicationSettings.setSessionKey(getContext(), sessionKey);
                    handleSuccess(data);
                }
            } catch (JSONException e) {
                ViewUtils.showAPIErrorDialog((Activity)getContext());
            }
        } else {
            ViewUtils.showAPIErrorDialog((Activity) getContext());
        }
    }

    private void handleSuccess(JSONObject data) {
        // Automatic login is turned on before completion runs.
        ApplicationSettings.setLoginAutomatically(getContext(), true);
        loginComplete();
    }

    private void loginComplete() {
        // Failed-attempt bookkeeping is reset, stored as the string "0".
        ApplicationSettings.setLoginAttempts(getContext(), "0");

        // The PIN is read again from the field instead of the pin member; both match as long as
        // the field hasn't changed since submit.
        String pin = codeInput.getText().toString();
        ApplicationSettings.setUserPin(getContext(), pin);

        // If the receiver has a login callback, login is marked complete and the callback runs on
        // the UI thread; otherwise a success toast is shown.
        if (receiver.getLoginCallback() != null) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("Login Complete", "Invoking callback");
                    AuthUtils.LoginCallback loginCallback = receiver.getLoginCallback();
                    receiver.setLoggedIn(true);
                    loginCallback.onLogin();

                }
            });
        } else {
            Log.i("Login Complete", "Making toast");

            PToaster.makeToast(getContext(), PinView.this, StringUtil.getString(R.string.info_first_signin_success), PToaster.ToastType.SUCCESS);
        }
    }

    public boolean isNewUser() {
        return this.isNewUser;
    }

    private boolean valuesMatch(String pin, String confirm) {
        // Plain string equality with no trimming. Both values come from EditText text, so neither
        // is null.
        return (pin.equals(confirm));
    }

    private void parseSaveParkerResponse(APIResponse apiResponse, String pin) {
        JSONObject response = apiResponse.response;
        if (response != null) {
            try {
                // On status 200 the returned phone and parker ids are stored and the PIN is
                // flagged as set, then the same PIN is authenticated.
                if (response.getInt("status") == 200) {
                    JSONObject data = response.getJSONObject("data");
                    String phoneId = data.getString("phoneid");
                    String parkerId = data.getString("parkerid");
                    ApplicationSettings.setPhoneId(getContext(), phoneId);
                    ApplicationSettings.setParkerId(getContext(), parkerId);
                    ApplicationSettings.setHasPin(getContext(), true);

                    // This callback completes login directly on success without reading a session
                    // key, unlike the shared authCallback.
                    au.authenticate(new AuthCallback<APIResponse>() {
                        @Override
                        public void onSuccess(APIResponse apiResponse) {
                            loginComplete();
                        }

                        @Override
                        public void onFailure(APIResponse apiResponse) {
                            PToaster.makeToast(getContext(), PinView.this, StringUtil.getString(R.string.api_error_toast), PToaster.ToastType.ERROR);
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    submitButton.stopSpinning();
                                }
                            });
                        }
                    }, pin);
                } else {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.stopSpinning();
                        }
                    });
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Callback for parsing responses from Authenticator API calls
     */
    AuthCallback<APIResponse> authCallback = new AuthCallback<APIResponse>() {
        @Override
        public void onSuccess(APIResponse apiResponse) {
            parseAuthenticationResponse(apiResponse);
        }

        @Override
        public void onFailure(APIResponse apiResponse) {
            JSONObject json = apiResponse.response;
            try {
                // A missing body maps to code 0, and optInt also yields 0 for an absent
                // "errorcode", so both fall to the generic error branch.
                Integer code = json == null ? 0 : json.optInt("errorcode");
                // Code 206 keeps the screen as it is and puts an error on the PIN field.
                if (code == 206) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.stopSpinning();
                            codeInput.setError(StringUtil.getString(R.string.lw_error_message));
                        }
                    });
                } else if (code == 856) { // App lock detected
                    JSONObject data = (JSONObject) json.opt("data");
                    // A missing data object or "changes_allowed" value counts as 0 and leads to
                    // the blocking branch.
                    final int changesAllowed = data == null ? 0 : data.optInt("changes_allowed", 0);
                    PLog.e("Transit App lock detected! Remaining chances: " + changesAllowed);
                    if (changesAllowed > 0) { // Allow user to switch the app to this device
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                title.setText(StringUtil.getString( R.string.transit_lw_app_lock_switch_title));
                                instruction.setText(StringUtil.getString(R.string.transit_lw_app_lock_switch_message, changesAllowed));
                                codeConfirmation.setVisibility(View.GONE);
                                submitButton.stopSpinning();
                                submitButton.setBaseText(StringUtil.getString(R.string.ok).toUpperCase());
                                // Replaces the submit listener for the life of this view;
                                // viewDidEnter does not reinstate the original one.
                                submitButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        PLog.e("User decided to switch App to new device!");

                                        pin = codeInput.getText().toString();
                                        if (validate()) {
                                            // The app-switch request is started on a new thread
                                            // and its result returns through authCallback.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    au.authenticateAppSwitch(authCallback, pin);
                                                }
                                            }).start();
                                        }
                                    }
                                });
                                resetButton.setVisibility(View.GONE);
                                backButton.setVisibility(View.GONE);
                            }
                        });
                    } else { // No changes allowed, block user from app
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                title.setText(StringUtil.getString(R.string.transit_lw_app_lock_title));
                                // The blocked screen leaves only the OK button, which dismisses
                                // the parent fragment; both inputs and all navigation buttons are
                                // hidden.
                                instruction.setText(StringUtil.getString(R.string.info_first_app_lock_message, operatorSettings.getHelpnumber()));
                                codeInput.setVisibility(View.GONE);
                                codeConfirmation.setVisibility(View.GONE);  // Don't need either field
                                submitButton.stopSpinning();
                                submitButton.setBaseText(StringUtil.getString(R.string.ok).toUpperCase());
                                submitButton.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        PLog.e("User pressed Ok");
                                        parentFragment.dismiss();
                                    }
                                });

                                resetButton.setVisibility(View.GONE);
                                backButton.setVisibility(View.GONE);
                                cancelButton.setVisibility(View.GONE);
                            }
                        });
                    }
                } else { // Other error
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.stopSpinning();
                            // Any other code stops the spinner and shows a generic error toast
                            // anchored on the root view.
                            PToaster.makeToast(getContext(), (ViewGroup) getRootView(), StringUtil.getString(R.string.unknown_error_toast), PToaster.ToastType.ERROR);
                        }
                    });
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void viewDidEnter() {
        submitButton.stopSpinning();
        codeInput.setError(null);
        codeInput.setText("");
        codeConfirmation.setError(null);
        codeConfirmation.getText().clear();
        codeInput.requestFocus();
        resetButton.setEnabled(true);
        setViews();
    }

    @Override
    public void viewDidExit() {
    }

    public boolean isPinReset() {
        return isPinReset;
    }

    public void setPinReset(boolean pinReset) {
        isPinReset = pinReset;
    }

    public void setNewUser(boolean isNewUser) {
        this.isNewUser = isNewUser;
    }

    public String getBypassId() {
        return bypassId;
    }

    public void setBypassId(String bypassId) {
        this.bypassId = bypassId;
    }

    public LoginFragment getParentFragment() {
        return parentFragment;
    }

    public void setParentFragment(LoginFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void setResetButtonEnabled(boolean enabled) {
        // Restores the label and underline that the reset click handler replaced, and re-enables
        // the button.
        resetButton.setText(StringUtil.getString(R.string.lw_reset_button_title));
        resetButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        resetButton.setEnabled(true);
    }

    /**
     * Validate input, returns boolean indicating result
     */
    private boolean validate() {
        boolean valid = true;

        if (pin.length() != 4) {
            codeInput.requestFocus();
            codeInput.setError(StringUtil.getString(R.string.lw_invalid_pin_length));
            valid = false;
        } else {
            View view = ((Activity) getContext()).getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            submitButton.startSpinner(false);
        }

        return valid;
    }
}
