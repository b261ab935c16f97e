/*
 * Runs a multi-step sign-in flow inside one fragment. initUI looks up five step views (sign-in,
 * sign-in method, phone method, verification code and PIN), makes this fragment their receiver,
 * and wires their cancel and back buttons. Every move between steps goes through flowStep, which
 * slides and fades an in view and an out view and tells them through LoginEventReceiver when they
 * enter or exit. Cancel buttons and the hardware back key go to dismiss, which fades the whole
 * fragment out and pops it. Unless isLoggedIn was set, dismiss, onDetach and onDestroy clear the
 * stored verification checkpoint.
 */
package com.branevia.mobile.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFCardUpdateActivity;
import com.branevia.mobile.interfaces.LoginEventReceiver;
import com.branevia.mobile.interfaces.LoginReceiver;
import com.branevia.mobile.interfaces.PinResetEventReceiver;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.mobile.utils.ui.ScreenMetrics;
import com.branevia.mobile.utils.ui.ViewUtils;
import com.branevia.mobile.views.FlowDirection;
import com.branevia.mobile.views.PhoneMethodView;
import com.branevia.mobile.views.PinView;
import com.branevia.mobile.views.SigninMethodView;
import com.branevia.mobile.views.SigninView;
import com.branevia.mobile.views.VerificationCodeView;

import java.util.HashMap;

public class LoginFragment extends Fragment implements LoginReceiver, PinResetEventReceiver {

    public enum LoginIntention { IN_PLACE, LANDING_PAGE, BUY_TICKETS }

    /**
     * Defaults to IN_PLACE; within this class it is only stored and returned through its getter
     * and setter.
     */
    LoginIntention loginIntention = LoginIntention.IN_PLACE;
    ScreenMetrics screenMetrics;
    AuthUtils.LoginCallback loginCallback;
    SigninView signinView;
    PhoneMethodView phoneMethodView;
    VerificationCodeView verificationCodeView;
    PinView pinView;
    SigninMethodView signinMethodView;
    boolean isSignup;
    /**
     * Set only through setLoggedIn; while it is false, dismiss, onDetach and onDestroy each clear
     * the verification checkpoint.
     */
    boolean isLoggedIn = false;
    boolean isAnimating = false;
    /**
     * Guards dismiss so that repeated cancel taps or back presses start only one fade-out; it is
     * reset when that fade ends.
     */
    boolean isCanceling = false;


    /**
     * Step views stored under fixed names in initUI; getViewForName looks steps up by these keys,
     * so renaming a key changes what callers receive.
     */
    HashMap<String, RelativeLayout> views = new HashMap<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        /*FOR BACK BUTTON EVENT */
        getView().setFocusableInTouchMode(true);
        // A key listener only gets events while its view has focus, so the root is made focusable
        // in touch mode and given focus before the listener is set.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                boolean handled = false;

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    // Only the key release triggers cancel; the press returns false, so each back
                    // press calls cancelListener once.
                    if (event.getAction() == KeyEvent.ACTION_UP) {

                        cancelListener.onClick(v);
                        handled = true;
                    }
                }

                return handled;
            }
        });

        // initUI must run after the view exists because it finds children with findViewById; the
        // root then fades in from alpha 0 while the sign-in view slides in.
        hideIfNotEditText(getView());
        initUI();
        fade(getView(), 0, 1, null);
    }

    /**
     * Animate a fade in or out
     * @param v
     * @param startAlpha
     * @param endAlpha
     * @param listener
     */
    public void fade(View v, float startAlpha, float endAlpha, Animator.AnimatorListener listener) {
        // Fades alpha over 250 ms; the listener is optional, and callers that must act afterwards,
        // such as dismiss and openCardUpdateActivity, do it in onAnimationEnd.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "alpha", startAlpha, endAlpha);
        animator.setDuration(250);
        if(listener != null)
            animator.addListener(listener);
        animator.start();
    }

    private void removeCheckpoint() {
        Context context;
        // getActivity returns null when the fragment is not attached to an activity, so the
        // application context is used instead.
        if (getActivity() == null) {
            context = TransitApplication.getCustomAppContext();
        } else {
            context = getActivity();
        }
        // Remove checkpoint
        if ((ApplicationSettings.getVerificationKey(context)) != null) {
            // Settings are cleared only when a verification key is stored; with no key the method
            // changes nothing.
            ApplicationSettings.setVerified(context, false);
            ApplicationSettings.setVerificationKey(context, null);
            ApplicationSettings.setParkerId(context, null);
        }

    }
    @Override
    public void onDetach() {
        // onDetach and onDestroy both clear the checkpoint unless the user logged in, so leaving
        // by a lifecycle route rather than dismiss also drops an unfinished verification.
        if (!isLoggedIn)
            removeCheckpoint();
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (!isLoggedIn)
            removeCheckpoint();
        super.onDestroy();
    }

    /**
     * Dismisses the login flow
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          
            // Shared by every step's cancel button and by the back key; all of them end in
            // dismiss.
            dismiss();
        }
    };

    /**
     * Animate a transition between two views in a FlowDirection
     *
     * @param inView
     * @param outView
     */
    @Override
    public <T extends View> void flowStep(FlowDirection direction, final T inView, final T outView) {
        // Computes slide offsets for the direction, then runs in stages: a 250 ms slide of one
        // view, and, when there is an out view, a fade-out of it followed by a fade-in of the in
        // view that also starts the in view's slide. Both views are cast to LoginEventReceiver for
        // the enter and exit callbacks, so each must implement it.
        float inFromX = 0;
        float inToX = 0;
        float outFromX = 0;
        float outToX = 0;

        float density = screenMetrics.getDensity();
        int screenWidth = screenMetrics.getWidth();

        // calculate transition data
        switch(direction) {
            case BACK:
                // in is -width -> 0, out is 0 -> width
                inFromX = -(screenWidth * density);
                inToX = 0;
                outFromX = 0;
                outToX = (screenWidth * density);
                break;
            // Example: width 360 and density 3 give FORWARD offsets of 1080 to 0 for the in view
            // and 0 to -1080 for the out view; BACK mirrors the signs. Any other direction leaves
            // all four at 0, so nothing moves.
            case FORWARD:
                // in is width -> 0, out is 0  -> -width
                inFromX = (screenWidth * density);
                inToX = 0;
                outFromX = 0;
                outToX = -(screenWidth * density);
                break;
        }



        // begin animating
        final float inFromXValue = inFromX;
        // Copied into final locals so the nested fade listener can start the in view's slide
        // later.
        final float inToXValue = inToX;

        // animate the out view if there is one, otherwise the in view
        final View view = (outView != null) ? outView : inView;

        // slide animate out view
        final ObjectAnimator animator = (outView != null)
                ? ObjectAnimator.ofFloat(view, "translationX", outFromX, outToX)
                : ObjectAnimator.ofFloat(view, "translationX", inFromX, inToX);

        // With no out view, as in the first call from initUI, only the in view slides from its
        // start offset to 0; otherwise the out view slides away first and the in view waits for
        // the second stage.
        animator.setDuration(250);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {

            // view will enter
            @Override
            public void onAnimationStart(Animator animation) {
                // make the animated view visible

                view.setVisibility(View.VISIBLE);

                // callback
                LoginEventReceiver receiver = (LoginEventReceiver)inView;
                // viewDidEnter goes to the in view when the first stage starts, even when the view
                // being slid is the out view.
                receiver.viewDidEnter();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }


            // view transition did end
            @Override
            public void onAnimationEnd(Animator animation) {
                // make the out view invisible on complete

                if(outView != null) {
                    // fade out the out view
                    fade(outView, 1, 0, null);
                    // The out view is made invisible at once while its alpha fade to 0 still runs.
                    outView.setVisibility(View.INVISIBLE);

                    // fade in the in view
                    fade(inView, 0, 1, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            inView.setVisibility(View.VISIBLE);
                            // The in view is shown and its slide starts only when its fade-in
                            // begins, so it enters while fading up from alpha 0.
                            final ObjectAnimator translationalAnimator = ObjectAnimator.ofFloat(inView, "translationX", inFromXValue, inToXValue);

                            // animate transition animation - this must be done inside this animation so that the out view is never seen
                            translationalAnimator.start();
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The out view's viewDidExit runs after the in view's fade-in finishes
                            // or is cancelled.
                            LoginEventReceiver receiver = (LoginEventReceiver)outView;
                            receiver.viewDidExit();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            LoginEventReceiver receiver = (LoginEventReceiver)outView;
                            receiver.viewDidExit();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                }

            }

            // animation was cancelled
            @Override
            public void onAnimationCancel(Animator animation) {
            }

        });

        // perform animation
        animator.start();
    }

    private void initUI() {
        // Grab views
        signinView = (SigninView)getView().findViewById(R.id.sign_in_view);
        // The casts need the layout to hold these custom view types at these ids; pinView also
        // gets a reference to this fragment.
        phoneMethodView = (PhoneMethodView)getView().findViewById(R.id.phone_method_view);
        verificationCodeView = (VerificationCodeView)getView().findViewById(R.id.verification_code_view);
        pinView = (PinView)getView().findViewById(R.id.pin_code_view);
        pinView.setParentFragment(this);
        signinMethodView = (SigninMethodView)getView().findViewById(R.id.sign_in_method_view);

        // Set receivers
        signinView.setReceiver(this);
        phoneMethodView.setReceiver(this);
        verificationCodeView.setReceiver(this);
        pinView.setReceiver(this);
        signinMethodView.setReceiver(this);

        // These keys are the names getViewForName accepts.
        views.put("signinView", signinView);
        views.put("phoneMethodView", phoneMethodView);
        views.put("verificationCodeView", verificationCodeView);
        views.put("pinCodeView", pinView);
        views.put("signinMethodView", signinMethodView);

        // Set listeners
        signinView.findViewById(R.id.sin_cancel_button).setOnClickListener(cancelListener);
        phoneMethodView.findViewById(R.id.spm_cancel_button).setOnClickListener(cancelListener);
        verificationCodeView.findViewById(R.id.svc_cancel_button).setOnClickListener(cancelListener);
        pinView.findViewById(R.id.pin_cancel_button).setOnClickListener(cancelListener);
        signinMethodView.findViewById(R.id.sim_cancel_button).setOnClickListener(cancelListener);


        // Back buttons set the reverse path: phone method and verification code return to sign-in
        // method, sign-in method returns to sign-in, and the PIN view returns to verification
        // code.
        phoneMethodView.findViewById(R.id.spm_back_button).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        flowStep(FlowDirection.BACK, signinMethodView, phoneMethodView);
                    }
                });

        verificationCodeView.findViewById(R.id.svc_back_button).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        flowStep(FlowDirection.BACK, signinMethodView, verificationCodeView);
                    }
                });
        pinView.findViewById(R.id.pin_back_button).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // During a PIN reset, back leaves reset mode and reruns the transition
                        // with the PIN view as both in and out view, so it slides away to the
                        // right and then fades and slides back in from the left instead of
                        // changing step.
                        if(pinView.isPinReset()) {
                            pinView.setPinReset(false);
                            flowStep(FlowDirection.BACK, pinView, pinView);
                        } else {
                            flowStep(FlowDirection.BACK, verificationCodeView, pinView);
                        }
                    }
                });
        signinMethodView.findViewById(R.id.sim_back_button).setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        flowStep(FlowDirection.BACK, signinView, signinMethodView);
                    }
                });

        // Must be set before the flowStep below, which reads density and width from it.
        screenMetrics = ViewUtils.getScreenMetrics(getActivity());
        // Animate in the main view
        flowStep(FlowDirection.FORWARD, signinView, null);
    }

    @Override
    public RelativeLayout getViewForName(String name) {
        // Returns null for any name not stored in initUI.
        return views.get(name);
    }

    public HashMap<String, RelativeLayout> getViews() {
        return views;
    }

    public void setViews(HashMap<String, RelativeLayout> views) {
        this.views = views;
    }

    public LoginIntention getLoginIntention() {
        return loginIntention;
    }

    public void setLoginIntention(LoginIntention loginIntention) {
        this.loginIntention = loginIntention;
    }

    @Override
    public AuthUtils.LoginCallback getLoginCallback() {
        return loginCallback;
    }

    public void setLoginCallback(AuthUtils.LoginCallback loginCallback) {
        this.loginCallback = loginCallback;
    }


    public boolean isSignup() {
        return isSignup;
    }

    @Override
    public void setSignupFlow(boolean signup) {
        isSignup = signup;
    }

    @Override
    public boolean isSignupFlow() {
        return isSignup();
    }

    @Override
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    @Override
    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    public void openCardUpdateActivity(){
        // Posted to the UI thread so the fade runs there whichever thread calls this method.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fade(pinView, 1, 0, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The activity starts only after the PIN view has faded out, with request
                        // code 100 and isResetFlow set.
                        Intent intent = new Intent(getActivity(), IFCardUpdateActivity.class);
                        intent.putExtra("isResetFlow", true);
                        startActivityForResult(intent, 100);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The PIN view's reset button is re-enabled on every result.
        pinView.setResetButtonEnabled(true);
        // The result code, not the request code, is compared with 100: a result of 100 starts a
        // PIN reset for an existing user, and any other result fades the PIN view back in from the
        // alpha 0 that openCardUpdateActivity left it at.
        if (resultCode == 100) {
            initiatePinReset(false);
        } else {
            fade(pinView, 0, 1, null);
        }
    }

    @Override
    public void initiatePinReset(boolean newUser) {
        // Marks the PIN view as resetting, then replays it with itself as both in and out view;
        // the extra fade takes its alpha from 0 to 1.
        pinView.setNewUser(newUser);
        pinView.setPinReset(true);
        flowStep(FlowDirection.FORWARD, pinView, pinView);
        fade(pinView, 0, 1, null);
    }

    public void dismiss() {
        // Clears PIN reset mode, fades the whole fragment out, and only then pops it.
        if (!isCanceling){
            isCanceling = true;
            pinView.setPinReset(false);
            // Fade out login fragment then remove from backstack
            fade(getView(), 1, 0, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The checkpoint is cleared here as well, before the pop, unless logged in.
                    if (!isLoggedIn)
                        removeCheckpoint();
                    isCanceling = false;
                    // Pops the back-stack entry named loginFragment and every entry above it; if
                    // no entry has that name, nothing is popped.
                    getActivity().getFragmentManager().popBackStack("loginFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
    }



    public void hideIfNotEditText(View view){
        //Set up touch listener for non-text box views to hide keyboard
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // v is the view this listener is attached to, here the fragment root; when it is
                // not an EditText the keyboard is hidden and the touch is consumed by returning
                // true.
                if (!(v instanceof EditText)) {                     // if this is not an EditText
                    ViewUtils.hideSoftKeyboard(getActivity());
                    return true;
                } // end if
                return false;
            }

        });
    }
}
