/*
 * Lets the user choose between a text message and a phone call for confirming the phone number
 * already passed in through setPhoneNumber. A click on either button records the chosen method in
 * Session, starts that button's spinner, blocks the other button and disables back and cancel. It
 * then sends the number with the stored prefix through PhoneAuthUtils. When the request succeeds,
 * the result is handled on the UI thread: the flow either moves forward to the verification code
 * view or marks the sign-in method view invalid and goes back. Otherwise a no-internet toast is
 * shown.
 */
package com.branevia.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Session;
import com.branevia.mobile.utils.auth.PhoneAuthUtils;

import org.json.JSONObject;

public class PhoneMethodView extends LoginView<LoginReceiver> implements LoginEventReceiver {

    /**
     * Set only from outside through setPhoneNumber; it is sent with the confirmation request and
     * later handed to the verification code view, so it must be set before either button is
     * clicked.
     */
    String phoneNumber;
    SpinnerButton textButton;
    SpinnerButton callButton;
    PhoneAuthUtils pau;

    public PhoneMethodView(Context context) {
        super(context);
        init();
    }

    public PhoneMethodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneMethodView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public void init() {
        // The layout must be inflated before the findViewById lookups below, which would otherwise
        // return null.
        inflate(getContext(), R.layout.view_phonemethod, this);
        pau = new PhoneAuthUtils(getContext());

        // Set up buttons
        textButton = (SpinnerButton) findViewById(R.id.spm_text_button);
        textButton.setBaseText(StringUtil.getString(R.string.info_first_verification_text));
        textButton.setSpinText(StringUtil.getString(R.string.info_first_verification_text_loading));

        callButton = (SpinnerButton) findViewById(R.id.spm_call_button);
        callButton.setBaseText(StringUtil.getString(R.string.info_first_verification_call));
        callButton.setSpinText(StringUtil.getString(R.string.info_first_verification_call_loading));

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler spins its own button and makes the other one unclickable, so one
                // attempt requests only one method; the Session method is set before the request
                // starts.
                textButton.startSpinner(false);
                callButton.setClickable(false);
                Session.setVerificationMethod(API.VerificationMethod.SMS);
                beginVerification();
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callButton.startSpinner(false);
                textButton.setClickable(false);
                Session.setVerificationMethod(API.VerificationMethod.CALL);
                beginVerification();
            }
        });
    }

    private void beginVerification() {
        String prefix = ApplicationSettings.getPhonePrefix(getContext());

        // Back and cancel stay disabled while the request is in flight and are re-enabled in
        // onVerificationResponse.
        findViewById(R.id.spm_back_button).setEnabled(false);
        findViewById(R.id.spm_cancel_button).setEnabled(false);

        pau.confirmPhoneNumber(new AuthCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse response) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textButton.stopSpinning();
                        callButton.stopSpinning();
                        onVerificationResponse(response);
                    }
                });
            }

            @Override
            public void onFailure(APIResponse apiResponse) {
            }
        }, phoneNumber, prefix, false, null);
    }

    /**
     * Handle a phone verification response
     */
    private void onVerificationResponse(APIResponse apiResponse) {
        // Set by either rejection branch so that, once navigation is re-enabled, the view steps
        // back to the sign-in method screen.
        boolean goBack = false;
        if (apiResponse.status == APIResponse.RequestStatus.SUCCESS) {
            JSONObject response = apiResponse.response;
            try {
                // The HTTP-level status can be SUCCESS while the body's own "status" field
                // differs; only a body status of 200 moves forward.
                if (response.getInt("status") == 200) {
                    // The code view is looked up by name from the receiver and given the phone
                    // number so it knows which input it is verifying.
                    VerificationCodeView vcv = (VerificationCodeView) receiver.getViewForName("verificationCodeView");
                    vcv.setInputName(phoneNumber);
                    receiver.flowStep(FlowDirection.FORWARD, vcv, PhoneMethodView.this);
                } else {
                    SigninMethodView sv = (SigninMethodView) receiver.getViewForName("signinMethodView");
                    sv.setInvalidResponse(true);
                    goBack = true;
                }

                findViewById(R.id.spm_back_button).setEnabled(true);
                findViewById(R.id.spm_cancel_button).setEnabled(true);
            } catch (Exception e) {
            }
        } else if (apiResponse.response != null) {
            SigninMethodView sv = (SigninMethodView) receiver.getViewForName("signinMethodView");
            sv.setInvalidResponse(true);
            goBack = true;
        } else {
            PToaster.makeToast(getContext(), PhoneMethodView.this, StringUtil.getString(R.string.no_internet), PToaster.ToastType.ERROR);
        }
        // Re-enabled on every branch before the simulated back click, so the user regains
        // navigation whatever the outcome.
        findViewById(R.id.spm_back_button).setEnabled(true);
        findViewById(R.id.spm_cancel_button).setEnabled(true);
        if (goBack) {
            findViewById(R.id.spm_back_button).performClick();
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void viewDidEnter() {

    }

    @Override
    public void viewDidExit() {

    }
}
