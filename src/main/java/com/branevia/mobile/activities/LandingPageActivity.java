/*
 * Runs the landing screen: it either jumps straight to the default activity or requires the terms
 * to be accepted, animates the logo and controls, and then sends the user to login, the fare
 * screen or the route planner. onCreate decides between skipping and building the layout. initUI
 * then shows the terms first or raises the logo, and every terms result raises the logo too. Once
 * the controls have faded in, the login path can run on its own. termsAccepted is kept as a field
 * and as a stored setting, and the two are always updated together. The login fragment's callback
 * fetches parker status and, on success, opens the fare screen.
 */
package com.branevia.mobile.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.fragments.LoginFragment;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.ui.ScreenMetrics;
import com.branevia.mobile.utils.ui.ViewUtils;

public class LandingPageActivity extends PActivity {

    private LoginFragment lf;

    private boolean termsAccepted;

    private boolean routePlannerEnabled;

    private boolean showingSplash;

    private Button loginButton;

    private Button skipButton;

    private static final int requestTnC = 99;

    private ProgressDialog loader;

    private ImageView logo;

    private OperatorSettings operatorSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        operatorSettings = IFToolBox.getOperatorSettings(this);
        // A stored value overrides the operator default: null falls back to operatorSettings,
        // otherwise only "1" means show, so a stored "0" hides the splash even if the operator
        // enables it.
        showingSplash = ApplicationSettings.getShowSplashAlways(this) == null ? operatorSettings.showSplashAlways() : ("1".equals(ApplicationSettings.getShowSplashAlways(this)));
        // Short-circuit order means openDefaultActivityAsRoot is called only when the splash is
        // off and the landing page was passed before; if it returns false, the layout is built as
        // usual.
        if (!showingSplash && ApplicationSettings.getLandingPagePassed(this) && IFToolBox.openDefaultActivityAsRoot(this)) {
            finish();
        } else {
            setContentView(R.layout.activity_landingpage);
            initUI();
        }
    }

    public void initUI() {
        logo = (ImageView) findViewById(R.id.landingLogo);
        routePlannerEnabled = operatorSettings.isTransitRoutePlannerEnabled();
        skipButton = (Button) findViewById(R.id.skipButton);
        skipButton.setText(StringUtil.getString(R.string.land_skip));
        // Skip leads to the route planner, so the button is shown only when the operator enables
        // it.
        skipButton.setVisibility(routePlannerEnabled ? View.VISIBLE : View.GONE);
        loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setText(StringUtil.getString(R.string.land_account_login));
        termsAccepted = ApplicationSettings.getTermsAccepted(this);
        // Without accepted terms the logo is not raised here; onActivityResult raises it once the
        // terms screen returns.
        if (!termsAccepted) {
            showTermsAndConditions();
        } else {
            raiseLogo();
        }
    }

    public void initLogin(LoginFragment.LoginIntention intention) {
        lf = new LoginFragment();
        lf.setLoginIntention(intention);
        lf.setLoginCallback(new AuthUtils.LoginCallback() {
            @Override
            public void onLogin() {
                // Fades the login fragment from 1 to 0; the loader and the parker status request
                // start only when that fade ends.
                lf.fade(lf.getView(), 1.0f, 0.0f,
                        new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                showLoader(StringUtil.getString(R.string.info_first_signin_loading));
                                new AuthUtils(LandingPageActivity.this).getParkerStatus(new AuthCallback<APIResponse>() {
                                    @Override
                                    public void onSuccess(APIResponse response) {
                                        cancelLoader();
                                        // Pops the login fragment by the same back stack name used
                                        // when it was added, including that entry.
                                        getFragmentManager().popBackStack("loginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        openFareActivity();
                                    }

                                    @Override
                                    public void onFailure(APIResponse response) {
                                        // On failure only the loader is closed; no navigation
                                        // happens.
                                        cancelLoader();
                                    }
                                });

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }
                        }
                );
            }
        });

        // The "loginFragment" back stack name must match the popBackStack call in the login
        // callback.
        getFragmentManager().beginTransaction().replace(R.id.splashLoginFragmentContainer, lf)
                .addToBackStack("loginFragment").commit();
    }

    private void raiseLogo() {
        ScreenMetrics metrics = ViewUtils.getScreenMetrics(this);
        // The negative offset moves the logo up by 15% of the height times density; for a height
        // of 800 and density 2 that is -800 × 2 × 0.15 = -240.
        float tY = -metrics.getScreenHeight() * metrics.getDensity() * 0.15f;
        ObjectAnimator logoAnimator = ObjectAnimator.ofFloat(logo, "translationY", 0, tY);
        logoAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        logoAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The controls become visible only after the logo has risen, then fade in through
                // performAnimations.
                findViewById(R.id.landing_controls).setVisibility(View.VISIBLE);
                performAnimations();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        logoAnimator.setDuration(700);
        logoAnimator.start();
    }

    private void performAnimations() {
        Animation fade = AnimationUtils.loadAnimation(this,
                R.anim.splashlogoanimation);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Login starts on its own only when the terms are accepted, no splash is forced
                // and there is no skip option; otherwise the user must tap.
                if (termsAccepted && !showingSplash && !routePlannerEnabled) {
                    loginClick(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findViewById(R.id.landing_controls).startAnimation(fade);
    }

    /**
     * Also called with a null view from performAnimations; a stored parker id and pin together go
     * straight to fares, otherwise the login fragment opens.
     */
    public void loginClick(View v) {
        if (!termsAccepted) {
            showTermsAndConditions();
        } else if (ApplicationSettings.getParkerId(this) != null
                && ApplicationSettings.getUserPin(this) != null) {
            openFareActivity();
        } else {
            initLogin(LoginFragment.LoginIntention.LANDING_PAGE);
        }
    }

    public void onSkipButtonClick(View v) {
        if (!termsAccepted) {
            showTermsAndConditions();
        } else {
            // Marking the landing page as passed lets onCreate send a later launch straight to the
            // default activity.
            ApplicationSettings.setLandingPagePassed(this, true);
            Intent intent = new Intent(this, IFRoutePlanner.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void openFareActivity() {
        ApplicationSettings.setLandingPagePassed(this, true);
        TransitApplication.resetLandingPage();
        Intent intent = new Intent(this, IFSelectFareActivity.class);
        // Clearing the top and starting a new task, then finishing, keeps the landing page out of
        // the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void showTermsAndConditions() {
        Intent tnc = new Intent(this, IFTermsActivity.class);
        tnc.putExtra("mode", true);
        // The field and both stored flags are reset before the terms open, so a decline leaves
        // nothing marked as accepted or passed.
        termsAccepted = false;
        ApplicationSettings.setTermsAccepted(this, false);
        ApplicationSettings.setLandingPagePassed(this, false);
        startActivityForResult(tnc, requestTnC);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, including another request code, counts as a decline; the logo rises
        // in both cases, and tapping login afterwards reopens the terms.
        if (requestCode == requestTnC && resultCode == RESULT_OK) {
            termsAccepted = true;
            ApplicationSettings.setTermsAccepted(this, true);
        } else {
            PLog.i("Terms Declined!");
            termsAccepted = false;
            ApplicationSettings.setTermsAccepted(this, false);
            ApplicationSettings.setLandingPagePassed(this, false);
        }
        raiseLogo();
    }

    @Override
    public void navigateBack() {
        // Back first closes a visible login fragment and only finishes the activity when none is
        // showing.
        if (lf != null && lf.isVisible()) {
            lf.dismiss();
        } else {
            finish();
        }
    }

    @Override
    public void navigateForward() {

    }

    @Override
    public void setDialogsToNull() {
        loader = null;
    }

    /**
     * An existing dialog is dismissed if showing and given the new message rather than replaced;
     * show is skipped while the activity is finishing.
     */
    public void showLoader(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (loader != null) {
                    if (loader.isShowing()) {
                        loader.dismiss();
                    }
                    loader.setMessage(msg);
                } else {
                    loader = ViewUtils.createProgressDialog(
                            LandingPageActivity.this, msg);
                }
                if (!isFinishing()) {
                    loader.show();
                }
            }
        });
    }

    /**
     * Clearing the reference makes the next showLoader build a fresh dialog; an exception while
     * dismissing is logged and not rethrown.
     */
    public void cancelLoader() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (loader != null && loader.isShowing()) {
                        loader.dismiss();
                    }
                    loader = null;
                } catch (Exception e) {
                    PLog.e("Encountered error while cancelling loader");
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
