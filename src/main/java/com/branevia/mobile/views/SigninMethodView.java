/*
 * Collects either a phone number or an email address in one field and sends the user to the next
 * login step that fits it. The field's text is classified against the Android phone and email
 * patterns, allowing only the login methods the operator settings enable. The shared currentType
 * is updated on paste, on every edit through SyntaxChecker, and on the button click. A phone
 * number goes straight to phoneMethodView. An email is saved and verified first, and the response
 * is handled on the UI thread, which moves to verificationCodeView or shows an error toast.
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.i18n.PPEditText;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.Session;
import com.branevia.mobile.utils.auth.EmailAuthUtils;
import com.branevia.mobile.utils.ui.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SigninMethodView extends LoginView<LoginReceiver> implements LoginEventReceiver {
    /**
     * SyntaxChecker uses this limit: once the text is classified as a phone number, an insertion
     * at dstart 10 or beyond is rejected, so at most 10 characters stay in the field.
     */
    private static final int MAX_ALLOWED_PHONE_LENGTH = 10;
    PPEditText inputField;
    SpinnerButton signInButton;
    TextView instruction;
    TextView title;
    OperatorSettings operatorSettings;
    /**
     * Set from outside through setInvalidResponse and reset to false in init; only setTitleAndHint
     * reads it, so a change shows the next time setTitleAndHint runs.
     */
    boolean invalidResponse;

    /**
     * Written by the paste callback, the input filter and the click handler; each write goes
     * through getInputType, which also swaps the indicator icon.
     */
    private InputType currentType = InputType.NONE;

    public SigninMethodView(Context context) {
        super(context);
        init();
    }

    public SigninMethodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SigninMethodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SigninMethodView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * No network call is made on the phone path, so the spinner is stopped at once before the
     * number is handed to phoneMethodView and the flow moves forward.
     */
    private void startPhoneSignin(String phoneNumber) {
        signInButton.stopSpinning();

        // Hand the phone number to the phone method view and move forward to it
        ((PhoneMethodView) receiver.getViewForName("phoneMethodView"))
                .setPhoneNumber(phoneNumber);
        receiver.flowStep(FlowDirection.FORWARD, receiver.getViewForName("phoneMethodView"), this);
    }

    private void startEmailSignin(final String email) {
        beginEmailVerification(email);
    }

    /**
     * The email must be in Session before verification starts, because
     * parseEmailVerificationResponse reads it back from Session.getEmail() to label the code view.
     */
    private void beginEmailVerification(final String email) {
        Session.setEmail(email);
        ApplicationSettings.setEmail(getContext(), email);
        ApplicationSettings.setHasEmailAddress(getContext(), true);
        // Both callbacks go to the same parser, so the outcome depends on the JSON status field
        // and not on which callback fired.
        new EmailAuthUtils(getContext()).startVerification(new AuthCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse response) {
                parseEmailVerificationResponse(response);
            }

            @Override
            public void onFailure(APIResponse response) {
                parseEmailVerificationResponse(response);
            }
        });
    }

    /**
     * Every outcome stops the spinner. A null body, a status other than 200, and a missing or
     * non-integer status (JSONException) all show the same error toast. Only status 200 moves on
     * to verificationCodeView.
     */
    private void parseEmailVerificationResponse(APIResponse response) {
        final JSONObject jsonResponse = response.response;
        final String email = Session.getEmail();
        final View view = this;
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signInButton.stopSpinning();
                if (jsonResponse == null) {
                    PToaster.makeToast(getContext(),(ViewGroup) view,"An API error has occurred", PToaster.ToastType.ERROR);
                } else {
                    try {
                        if (jsonResponse.getInt("status") == 200) {
                            VerificationCodeView vcv = (VerificationCodeView) receiver.getViewForName("verificationCodeView");
                            vcv.setInputName(email);
                            receiver.flowStep(FlowDirection.FORWARD, vcv, (ViewGroup) view);
                        } else {
                            PToaster.makeToast(getContext(),(ViewGroup) view,"An API error has occurred", PToaster.ToastType.ERROR);
                        }
                    } catch (JSONException e) {
                        PToaster.makeToast(getContext(), (ViewGroup) view, "An API error has occurred", PToaster.ToastType.ERROR);
                    }
                }
            }
        });
    }

    @Override
    public void init() {
        // The layout must be inflated before any findViewById call. operatorSettings must be
        // loaded before setTitleAndHint at the end of the method, which reads it.
        inflate(getContext(), R.layout.view_signinmethod, this);

        inputField = (PPEditText) findViewById(R.id.sim_phone_email_field);
        inputField.setPasteCallback(new PPEditText.PPEditTextCallback() {
                @Override
                public void onAction(CharSequence s) {
                    // Pasted text is classified again so currentType and the indicator icon match
                    // it.
                    currentType = getInputType(s);
                }
            });
        // Focus is read once, at init time. It may be null, and the click handler checks for that
        // before hiding the keyboard.
        final View focusView = ((Activity) getContext()).getCurrentFocus();
        final Context ctx = getContext();
        invalidResponse = false;
        signInButton = (SpinnerButton) findViewById(R.id.sim_action_button);
        title = (TextView) findViewById(R.id.sim_title);
        instruction = (TextView) findViewById(R.id.sim_verification_title);
        operatorSettings = IFToolBox.getOperatorSettings(getContext());

        // Validate the input and start phone or email signin
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // All whitespace is stripped before checking, e.g. "555 123 4567" becomes
                // "5551234567".
                final String input = inputField.getText().toString().replaceAll("\\s+","");
                currentType = getInputType(input);
                // The error message depends on which methods are enabled. The final branch covers
                // email-only and also the case where neither method is enabled.
                if (currentType == InputType.NONE) {
                    if (operatorSettings.isPhoneLoginEnabled() && operatorSettings.isEmailLoginEnabled()) {
                        inputField.setError(StringUtil.getString(R.string.lw_invalid));
                    } else if (operatorSettings.isPhoneLoginEnabled()) {
                        inputField.setError(StringUtil.getString(R.string.lw_invalid_phone));
                    } else {
                        inputField.setError(StringUtil.getString(R.string.lw_invalid_email));
                    }
                } else {
                    // Passing false makes the button unclickable until stopSpinning restores it.
                    signInButton.startSpinner(false);

                    if (focusView != null) {
                        InputMethodManager inputManager = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(focusView.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }

                    switch(currentType) {
                        case PHONE:
                            if (Patterns.PHONE.matcher(input).matches()) {
                                // The number is stored in both Session and ApplicationSettings,
                                // and the prefix is always "+1" whatever was typed.
                                Session.setPhoneNumber(input);
                                ApplicationSettings.setPhoneNumber(getContext(), input);
                                Session.setPhonePrefix("+1");
                                ApplicationSettings.setPhonePrefix(getContext(), "+1");
                                startPhoneSignin(input);
                            } else {
                                inputField.setError(StringUtil.getString(R.string.lw_invalid_phone));
                            }
                            break;
                        case EMAIL:
                            if (Patterns.EMAIL_ADDRESS.matcher(input).matches()) {
                                // The verification method is recorded as EMAIL before the email
                                // flow starts.
                                Session.setVerificationMethod(API.VerificationMethod.EMAIL);
                                startEmailSignin(input);
                            } else {
                                inputField.setError(StringUtil.getString(R.string.lw_invalid_email));
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // The filter runs on every edit and keeps currentType and the icon up to date while the
        // user types.
        inputField.setFilters(new InputFilter[]{new SyntaxChecker()});

        setTitleAndHint();
    }

    /**
     * When invalidResponse is set, only the instruction text changes, and the phone error shows on
     * the field 750 ms later; hint and keyboard type stay as before. Otherwise, any enabled email
     * login gives an email-address keyboard, and the remaining case gives a numeric one.
     */
    private void setTitleAndHint() {
        if (invalidResponse) {
            instruction.setText(StringUtil.getString(R.string.mvw_phonenumber_error));

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputField.setError(StringUtil.getString(R.string.lw_invalid_phone));
                }
            }, 750);
        } else  if (operatorSettings.isEmailLoginEnabled() && operatorSettings.isPhoneLoginEnabled()) {
            instruction.setText(StringUtil.getString(R.string.info_first_signup_phone_email));
            inputField.setHint(StringUtil.getString(R.string.info_first_verification_hint_text));
            inputField.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (operatorSettings.isEmailLoginEnabled()) {
            instruction.setText(StringUtil.getString(R.string.info_first_signup_phone_email));
            inputField.setHint(StringUtil.getString(R.string.info_first_verification_hint_text));
            inputField.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            instruction.setText(StringUtil.getString(R.string.info_first_signup_phone_email));
            inputField.setHint(StringUtil.getString(R.string.info_first_verification_hint_text));
            inputField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        }
    }

    /**
     * Email is tested first, so text matching both patterns counts as EMAIL. A type whose login
     * method is disabled is never returned, and its text falls through to NONE with the editing
     * icon.
     */
    private InputType getInputType(CharSequence text) {
        InputType type;
        if (operatorSettings.isEmailLoginEnabled() && Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
            ((ImageView) findViewById(R.id.sim_type_indicator)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.input_mail));
            type = InputType.EMAIL;
        } else if (operatorSettings.isPhoneLoginEnabled() &&  Patterns.PHONE.matcher(text).matches()) {
            ((ImageView) findViewById(R.id.sim_type_indicator)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.input_phone));
            type = InputType.PHONE;
        } else {
            ((ImageView) findViewById(R.id.sim_type_indicator)).setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.input_editing));
            type = InputType.NONE;
        }
        return type;
    }

    public void setInvalidResponse(boolean value) {
        // Has no visible effect until setTitleAndHint runs again, as it does in viewDidEnter.
        invalidResponse = value;
    }

    @Override
    public void viewDidEnter() {

        // The error and text are cleared first, so the field starts empty each time the view is
        // entered.
        inputField.setError(null);
        inputField.getText().clear();
        // The receiver's signup flag, set by the screen that led here, picks the signup or sign-in
        // wording.
        if (getReceiver().isSignupFlow()) {
            title.setText(StringUtil.getString(R.string.info_first_signup_alert_title));
            signInButton.setBaseText(StringUtil.getString(R.string.info_first_signup_button));
            signInButton.setSpinText(StringUtil.getString(R.string.info_first_signup_loading));
        } else {
            title.setText(StringUtil.getString(R.string.info_first_signin_alert_title));
            signInButton.setBaseText(StringUtil.getString(R.string.info_first_signin_button));
            signInButton.setSpinText(StringUtil.getString(R.string.info_first_signin_loading));
        }
        setTitleAndHint();

        inputField.requestFocus();
    }

    @Override
    public void viewDidExit() {
        // The soft keyboard is hidden when leaving this view.
        ViewUtils.hideSoftKeyboard((Activity) getContext());
    }

    /**
     * The check classifies the text before the edit, not after. For an insertion it uses all of
     * dest. When source equals the empty String, it uses dest up to dstart - 1. For example,
     * removing the last character of "12345" gives dstart 4, so "123" is checked. An insertion
     * into a 10-character phone number has dstart 10 and is rejected by returning "".
     */
    public class SyntaxChecker implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            CharSequence str = "".equals(source)
                    ? dstart > 0 ? dest.subSequence(0, dstart - 1) : ""
                    : dest;
            currentType = getInputType(str);
            switch(currentType) {
                case PHONE:
                    if (dstart >= MAX_ALLOWED_PHONE_LENGTH) return "";
                    break;
                default:
                    break;
            }
            return source;
        }
    }

}
