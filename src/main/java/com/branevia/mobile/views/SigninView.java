/*
 * Entry screen of the login flow with two buttons, create account and sign in. Each one sets the
 * receiver's signup flag and moves forward to signinMethodView. The title and button texts switch
 * to signup wording on entry when the flag is set.
 */
package com.branevia.mobile.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;

public class SigninView extends LoginView<LoginReceiver> implements LoginEventReceiver {
    Button createAccountButton;
    SpinnerButton signInButton;
    TextView title;

    public SigninView(Context context) {
        super(context);
        init();
    }

    public SigninView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SigninView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SigninView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    public void init() {
        inflate(getContext(), R.layout.view_signin, this);

        createAccountButton = (Button) findViewById(R.id.sin_create_account_button);
        createAccountButton.setText(StringUtil.getString(R.string.info_first_signup_button));
        // UNDERLINE_TEXT_FLAG draws the button text underlined.
        createAccountButton.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        signInButton = (SpinnerButton) findViewById(R.id.sin_sign_in_button);
        signInButton.setBaseText(StringUtil.getString(R.string.info_first_signin_button));
        signInButton.setSpinText(StringUtil.getString(R.string.info_first_signin_loading));
        title = (TextView) findViewById(R.id.sin_title);

        final View view = this;
        createAccountButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before stepping forward, because SigninMethodView reads
                // isSignupFlow in its viewDidEnter to choose its wording.
                getReceiver().setSignupFlow(true);
                SigninMethodView simv = (SigninMethodView) getReceiver().getViewForName("signinMethodView");
                getReceiver().flowStep(FlowDirection.FORWARD, simv, view);
            }
        });

        signInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared here, so an earlier signup choice does not carry into a
                // sign-in.
                getReceiver().setSignupFlow(false);
                SigninMethodView simv = (SigninMethodView) getReceiver().getViewForName("signinMethodView");
                getReceiver().flowStep(FlowDirection.FORWARD, simv, view);
            }
        });
    }

    @Override
    public void viewDidEnter() {
        // There is no else branch. The sign-in wording set in init and restored by viewDidExit
        // stays in place when the flag is off.
        if (getReceiver().isSignupFlow()) {
            title.setText(StringUtil.getString(R.string.info_first_signup_alert_title));
            signInButton.setBaseText(StringUtil.getString(R.string.info_first_signup_alert_title));
            signInButton.setSpinText(StringUtil.getString(R.string.info_first_signup_loading));
        }
    }

    @Override
    public void viewDidExit() {
        // Restores the sign-in title and button texts, so coming back after a signup flow shows
        // the sign-in wording.
        title.setText(StringUtil.getString(R.string.info_first_signin_alert_title));
        signInButton.setBaseText(StringUtil.getString(R.string.info_first_signin_button));
        signInButton.setSpinText(StringUtil.getString(R.string.info_first_signin_loading));
    }
}
