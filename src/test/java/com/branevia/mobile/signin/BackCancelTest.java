/*
 * Walks the login sheet's panels with their back buttons and checks that each one returns to the
 * panel before it. It then checks that cancelling on the code panel removes the login fragment and
 * wipes the verification key and parker id stored during the half-finished sign-in. The second
 * test checks the sign-in button's base label after the create-account route was entered and left.
 */
package com.branevia.mobile.signin;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.views.SpinnerButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class BackCancelTest {

    @Test
    public void backButtonsStepThroughThePanelsAndCancelClearsTheHalfDoneSignIn() throws Exception {
        Sheet sheet = Sheet.open();
        TestSupport.signUp("5551230007", "2580");
        Sheet.forgetParker();

        sheet.tap(R.id.sin_create_account_button).on(R.id.sign_in_method_view);
        assertEquals("Create Account", sheet.text(R.id.sim_title));
        sheet.tap(R.id.sim_back_button).on(R.id.sign_in_view);
        sheet.type(R.id.sim_phone_email_field, "5551230007").tap(R.id.sin_sign_in_button).on(R.id.sign_in_method_view);
        // Text typed into the method field before the sign-in button is tapped is cleared when the
        // method panel opens.
        assertEquals("", sheet.text(R.id.sim_phone_email_field));
        sheet.type(R.id.sim_phone_email_field, "5551230007").tap(R.id.sim_action_button).on(R.id.phone_method_view)
                .tap(R.id.spm_back_button).on(R.id.sign_in_method_view);

        sheet.phoneCode("5551230007").tap(R.id.svc_back_button).on(R.id.sign_in_method_view);
        sheet.phoneCode("5551230007").enterCodeSentTo("5551230007").tap(R.id.pin_back_button).on(R.id.verification_code_view);
        // Backing out of the PIN panel keeps the key and parker id from the code check; only
        // cancel clears them.
        assertNotNull(ApplicationSettings.getVerificationKey(sheet.landing));
        assertNotNull(ApplicationSettings.getParkerId(sheet.landing));

        sheet.tap(R.id.svc_cancel_button);
        TestSupport.await(() -> sheet.landing.getFragmentManager().findFragmentById(R.id.splashLoginFragmentContainer) == null);
        assertNull(ApplicationSettings.getVerificationKey(sheet.landing));
        assertNull(ApplicationSettings.getParkerId(sheet.landing));
    }

    @Test
    public void signInAfterBackingOutOfCreateAccountShowsTheSignInButtonOnReturn() {
        Sheet sheet = Sheet.open();
        sheet.tap(R.id.sin_create_account_button).on(R.id.sign_in_method_view).tap(R.id.sim_back_button).on(R.id.sign_in_view)
                .tap(R.id.sin_sign_in_button).on(R.id.sign_in_method_view).tap(R.id.sim_back_button).on(R.id.sign_in_view);
        // After both round trips the button's base label must be the sign-in label again.
        assertEquals("Sign In", ((SpinnerButton) sheet.view(R.id.sin_sign_in_button)).getBaseText());
    }
}
