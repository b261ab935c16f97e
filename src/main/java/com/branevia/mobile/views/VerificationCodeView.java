/*
 * Runs the code-entry step of a login or signup flow. The user types a three-digit code, or an
 * incoming SMS supplies one; it is checked locally, then sent on a background thread to the phone
 * or email verifier chosen by the session's verification method. The reply is saved as settings:
 * the verified flag, the key, and the PIN and email state. nextStep then moves the flow on to the
 * view named pinCodeView. UI work from worker callbacks goes through the hosting Activity, so the
 * context must be an Activity. viewDidEnter and viewDidExit attach and detach the SMS listener and
 * start and cancel a delayed help message.
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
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
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.receivers.IFSMSReceiver;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Session;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.auth.EmailAuthUtils;
import com.branevia.mobile.utils.auth.PhoneAuthUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationCodeView extends LoginView<LoginReceiver> implements LoginEventReceiver {

    /**
     * The contact the code was sent to, as given to setInputName. The phone path strips it with
     * PhoneAuthUtils.cleanNumber before sending it, and the email path does not use it.
     */
    String         contactString = "";
    /**
     * Formatted once at construction, while contactString is still empty. Only setInputName
     * formats it again with the real contact and shows it in the title view.
     */
    String         title = String.format(StringUtil.getString(R.string.info_first_verification_alert_message), contactString);
    /**
     * Set only while viewDidEnter has attached the SMS listener, so viewDidExit detaches only a
     * listener it attached.
     */
    boolean        listeningForOTP = false;
    OperatorSettings operatorSettings;
    /**
     * Built on the first entry in SMS mode and reused on later entries.
     */
    IFSMSReceiver.Listener otpListener;
    AuthUtils authUtils;

    EditText       codeInput;
    SpinnerButton  submitButton;
    Button         cancelButton;
    TextView helpMsg;

    public VerificationCodeView(Context context) {
        super(context);
        init();
    }

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VerificationCodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public void init() {
        inflate(getContext(), R.layout.view_vericationcode, this);
        operatorSettings = IFToolBox.getOperatorSettings(getContext());
        authUtils = new AuthUtils(getContext());

        codeInput = (EditText) findViewById(R.id.svc_code_field);
        helpMsg = (TextView) findViewById(R.id.help_message);
        submitButton = (SpinnerButton) findViewById(R.id.svc_action_button);
        submitButton.setBaseText(StringUtil.getString(R.string.info_first_verification_button));
        submitButton.setSpinText(StringUtil.getString(R.string.info_first_verification_loading) + "...");
        cancelButton = (Button) findViewById(R.id.svc_cancel_button);

        // Captured once here, so a click hides the keyboard through the view that had focus when
        // init ran, not at click time. If nothing had focus, the keyboard is left as it is.
        final View focusView = ((Activity) getContext()).getCurrentFocus();
        final Context ctx = getContext();
        submitButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (focusView != null) {
                            InputMethodManager inputManager = (InputMethodManager)
                                    ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(focusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        verifyCode();
                    }
                }
        );
    }


    public String getInputName( ) { return contactString ; }
    public void   setInputName( String inputName ) {
        contactString = inputName ;
        title = String.format(StringUtil.getString(R.string.info_first_verification_alert_message), inputName);
        ((TextView) findViewById(R.id.svc_verification_title)).setText(title);
    }

    /*
    STEP 1: VERIFY CODE
     */

    private void verifyCode() {
        // The spinner starts before validation, so each early exit below has to stop it again.
        submitButton.startSpinner(false);
        final String code = codeInput.getText().toString();
        // Exactly three characters pass, so "12" or "1234" is rejected here before the validator
        // runs. This matches the three digits that the SMS pattern extracts.
        if (code.length() != 3) {
            codeInput.setError(StringUtil.getString(R.string.cvw_invalid_code_title));
            submitButton.stopSpinning();
            return;
        } else {
            helpMsg.setText(StringUtil.getString(R.string.info_first_verification_otp_received));
        }

        // Read on the calling thread and kept final, so the worker uses the method that was
        // current when the code was submitted.
        final API.VerificationMethod verificationMethod = Session.getVerificationMethod();

        if (authUtils.isVerificationCodeValid(code)) {

            // The request runs off the main thread. Both callbacks go to onVerificationResponse,
            // which posts its UI changes back through runOnUiThread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // if we sent the code to a phone, continue down phone verification.
                    if (verificationMethod == API.VerificationMethod.CALL || verificationMethod == API.VerificationMethod.SMS) {
                        // CALL and SMS both verify against the cleaned phone number. Any other
                        // method, null included, goes to email verification, which sends only the
                        // code.
                        new PhoneAuthUtils(VerificationCodeView.this.getContext()).verifyCode(new AuthCallback<APIResponse>() {
                            @Override
                            public void onSuccess(APIResponse response) {
                                onVerificationResponse(response);
                            }

                            @Override
                            public void onFailure(APIResponse response) {
                                onVerificationResponse(response);
                            }
                        }, PhoneAuthUtils.cleanNumber(contactString), code);
                    } else {
                        new EmailAuthUtils(VerificationCodeView.this.getContext()).verifyCode(new AuthCallback<APIResponse>() {
                            @Override
                            public void onSuccess(APIResponse response) {
                                onVerificationResponse(response);
                            }

                            @Override
                            public void onFailure(APIResponse response) {
                                onVerificationResponse(response);
                            }
                        }, code);
                    }
                }
            });
            thread.start();
        } else {
            //show error message
            codeInput.setError(StringUtil.getString(R.string.cvw_invalid_code_title));

            //reset the button
            submitButton.stopSpinning();
        }

    }

    /**
     * A FAILURE request status is shown as a connectivity toast. Otherwise the body's own status
     * field decides: 200 saves the verification and advances, 404 marks the code invalid, and any
     * other value or a JSON parse error shows the generic API error. A null body takes none of
     * these branches.
     */
    private void onVerificationResponse(APIResponse response) {
        if (response.status == APIResponse.RequestStatus.FAILURE) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    submitButton.stopSpinning();
                    PToaster.makeToast(getContext(), VerificationCodeView.this, StringUtil.getString(R.string.no_internet), PToaster.ToastType.ERROR);
                }
            });
        } else {
            JSONObject jsonResponse = response.response;
            JSONObject data;
            final Context ctx = getContext();
            // Any other status, or a body without an expected field, stops the spinner with an error.
            final Runnable apiError = new Runnable() {
                @Override
                public void run() {
                    submitButton.stopSpinning();
                    PToaster.makeToast(getContext(), VerificationCodeView.this, StringUtil.getString(R.string.api_error_toast), PToaster.ToastType.ERROR);
                }
            };

            try {
                if (jsonResponse != null) {
                    // getInt throws JSONException when status is missing or not numeric, which
                    // ends in the catch and shows the generic error.
                    int status = jsonResponse.getInt("status");
                    if (status == 200) {

                        data = jsonResponse.getJSONObject("data");

                        // User has been confirmed.
                        ApplicationSettings.setVerified(ctx, true);
                        // The key and the haspin flag are required here, because getString and
                        // getBoolean throw into the catch when they are missing.
                        ApplicationSettings.setVerificationKey(ctx, data.getString("ppverifiedparker"));

                        boolean hasPIN = data.getBoolean("haspin");
                        if (hasPIN) { // User verified and does have a pin. Otherwise, we need to make one.
                            Log.i("User has PIN", "setting credentials");
                            String phoneId    = data.getString("phoneid");
                            String parkerId   = data.getString("parkerid");
                            String emailaddress = data.optString("emailaddress", null);

                            // An empty phone id leaves any stored id as it was.
                            if (phoneId.length() > 0)
                                ApplicationSettings.setPhoneId(ctx, phoneId);

                            ApplicationSettings.setParkerId(ctx, parkerId);
                            ApplicationSettings.setHasPin(ctx, true);

                            if (emailaddress != null && emailaddress.length() > 3) {
                                ApplicationSettings.setHasEmailAddress(ctx, true);
                                ApplicationSettings.setEmail(ctx, emailaddress);
                            } else {
                                ApplicationSettings.setHasEmailAddress(ctx, false);
                                ApplicationSettings.setEmail(ctx, null);
                            }

                            // In signup flow, an account that already has a PIN gets a warning
                            // toast anchored on the window's decor view rather than on this view.
                            if (getReceiver().isSignupFlow()) {
                                PToaster.makeToast(
                                        getContext(),
                                        (ViewGroup) ((Activity) getContext()).getWindow().getDecorView(),
                                        StringUtil.getString(R.string.cvw_reload),
                                        PToaster.ToastType.WARNING
                                );
                            }

                            AuthUtils.setCredentialsPostVerification(data, ctx);

                        } else { // User verified, but doesn't have an account.
                            // With no PIN saved, nextStep marks the PIN view as a new user instead
                            // of fetching account status.
                            ApplicationSettings.setHasPin(ctx, false);
                        }

                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // nextStep reads the hasPin setting written above, so it has to
                                // run after this parsing.
                                nextStep();
                            }
                        });

                    } else if (status == 404) {
                        //show error message
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A 404 is the server rejecting the code. The help message is
                                // hidden so that only the field error shows.
                                submitButton.stopSpinning();
                                codeInput.setError(StringUtil.getString(R.string.cvw_invalid_code_title));
                                ((TextView) findViewById(R.id.svc_code_field)).setError(StringUtil.getString(R.string.cvw_invalid_code_title));
                                helpMsg.setVisibility(GONE);
                            }
                        });
                    } else {
                        ((Activity) getContext()).runOnUiThread(apiError);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                ((Activity) getContext()).runOnUiThread(apiError);
            }
        }
    }


    /**
     * Puts the extracted code in the field and submits it at once, the same path as tapping submit
     * but without hiding the keyboard.
     */
    private void fillOTP(String otp) {
        codeInput.setText(otp);
        codeInput.clearFocus();
        verifyCode();
    }


    /*
    STEP 2: COMPLETE THE FLOW
     */
    public void nextStep() {
        // Both branches end at pinCodeView. With a PIN, account status is loaded first, so its
        // settings are saved before the flow moves on.
        if (ApplicationSettings.getHasPin(getContext())) {
            // Only a failure stops the spinner here. On success the spinner is left for the next
            // view's entry to reset.
            authUtils.getParkerStatus(new AuthCallback<APIResponse>() {
                @Override
                public void onSuccess(APIResponse response) {
                    parseParkerStatusResponse(response);
                }

                @Override
                public void onFailure(APIResponse response) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            submitButton.stopSpinning();
                            PToaster.makeToast(getContext(), VerificationCodeView.this, StringUtil.getString(R.string.no_internet), PToaster.ToastType.ERROR);
                        }
                    });
                }
            });

        } else {
            ((PinView) receiver.getViewForName("pinCodeView")).setNewUser(true);
            // setNewUser runs before flowStep, so the flag is set before the PIN view is shown.
            // The cast requires pinCodeView to be a PinView.
            receiver.flowStep(FlowDirection.FORWARD, receiver.getViewForName("pinCodeView"), this);
        }
    }

    /**
     * Copies optional account flags out of data. Each one defaults to false, or to an empty help
     * number, when its key is missing or is JSON null, since org.json's isNull is true for both.
     * The flow advances only when parsing succeeds; a null body or a JSONException stops here
     * without stepping forward.
     */
    private void parseParkerStatusResponse(APIResponse response) {
        JSONObject jsonResponse = response.response;

        if (jsonResponse == null) {
            Log.i("VerificationCodeView", "No JSON response");
        } else {
            try {
                // find out if the user has added an email address or not...
                if (jsonResponse.has("data")) {
                    JSONObject data = jsonResponse.getJSONObject("data");

                    if (!data.isNull("hasemailaddress")) {
                        ApplicationSettings.setHasEmailAddress(getContext(), data.getBoolean("hasemailaddress"));
                    } else {
                        ApplicationSettings.setHasEmailAddress(getContext(), false);
                    }

                    if (!data.isNull("sendreminder")) {
                        ApplicationSettings.setSendReminder(getContext(), data.getBoolean("sendreminder"));
                    } else {
                        ApplicationSettings.setSendReminder(getContext(), false);
                    }

                    if (!data.isNull("helpnumber")) {
                        ApplicationSettings.setHelpNumber(getContext(), data.getString("helpnumber"));
                    } else {
                        ApplicationSettings.setHelpNumber(getContext(), "");
                    }
                }

                // The approval flag follows the same rule and is saved as false when absent.
                if (jsonResponse.has("data")) {
                    if (!jsonResponse.getJSONObject("data").isNull("paypalapproved")) {
                        ApplicationSettings.setPaypalAccountAdded(getContext(), jsonResponse.getJSONObject("data").getBoolean("paypalapproved"));
                    } else {
                        ApplicationSettings.setPaypalAccountAdded(getContext(), false);
                    }
                }

                PLog.i("setting recent zones");

                // Captured because "this" inside the Runnable would refer to the Runnable itself.
                final VerificationCodeView view =this;
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        receiver.flowStep(FlowDirection.FORWARD, receiver.getViewForName("pinCodeView"), view);
                    }
                });
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Created during field initialization, so it posts to the looper of the thread that constructs
     * the view.
     */
    Handler helpHandler = new Handler();
    Runnable helpRunnable = new Runnable() {
        @Override
        public void run() {
            helpMsg.setText(StringUtil.getString(R.string.info_first_verification_delay_msg));
            helpMsg.setVisibility(VISIBLE);
        }
    };
    /**
     * In milliseconds, as postDelayed expects, so the delay message appears 20 seconds after entry
     * unless viewDidExit cancels it first.
     */
    int HELP_DELAY = 20000;

    @Override
    public void viewDidEnter() {
        // Each entry clears any earlier code, error and spinner, so a user who comes back to this
        // view starts fresh.
        codeInput.requestFocus();
        codeInput.setText("");
        codeInput.setError(null);
        submitButton.stopSpinning();

        // set runnable to display a "taking longer than usual"
        if (helpRunnable != null) {
            // Scheduled for every verification method. Its text later replaces the SMS waiting
            // text, and it shows even where help was hidden for other methods.
            helpHandler.postDelayed(helpRunnable, HELP_DELAY);
        }

        final API.VerificationMethod verificationMethod = Session.getVerificationMethod();
        if (verificationMethod == API.VerificationMethod.SMS) {
            if (otpListener == null) {
                otpListener = new IFSMSReceiver.Listener() {
                    @Override
                    public void onReceivedSMS(String sender, String body) {
                        // The wildcards are greedy, and "." does not cross line breaks. So "Your
                        // code is 482" yields 482, and "Your code is 12345" yields its last three
                        // digits, 345. A body matches only if "Your", "code" and the digits sit on
                        // one line.
                        Pattern otpPattern = Pattern.compile(".*Your.*code.*(\\d{3,3}).*");
                        Matcher matcher = otpPattern.matcher(body);
                        if (matcher.find()) {
                            fillOTP(matcher.group(1));
                        }
                    }
                };
            }

            helpMsg.setText(StringUtil.getString(R.string.info_first_verification_otp_waiting));
            helpMsg.setVisibility(VISIBLE);
            // Attached on each entry in SMS mode. viewDidExit detaches it when listeningForOTP is
            // set.
            IFSMSReceiver.attachListener(otpListener);
            listeningForOTP = true;
        } else {
            helpMsg.setVisibility(GONE);
            listeningForOTP = false;
        }
    }

    @Override
    public void viewDidExit() {
        if (listeningForOTP) {
            IFSMSReceiver.detachListener();
        }

        // Cancels the pending help message so it cannot appear after the view has left.
        helpHandler.removeCallbacks(helpRunnable);
        findViewById(R.id.help_message).setVisibility(GONE);
    }
}
