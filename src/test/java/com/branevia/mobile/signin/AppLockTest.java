/*
 * Drives the login sheet to the PIN panel for an account already bound to a different installation
 * id, and checks the lock panel the app then shows. onAnotherInstall signs up under one id and
 * verifies the PIN from a number of further ids through API.verifyPin. It then clears the local
 * parker and finishes sign-in as a third id. The number of moves decides whether a switch to this
 * device is still offered or only the lock is shown.
 */
package com.branevia.mobile.signin;

import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.api.API;
import com.branevia.mobile.utils.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    /** Signs a parker up on another install, then has this install reach the PIN panel. */
    private static Sheet onAnotherInstall(String phone, int moves) throws Exception {
        Sheet sheet = Sheet.open();
        ApplicationSettings.setInstallationId(RuntimeEnvironment.getApplication(), "other-install");
        TestSupport.signUp(phone, "9753");
        // Each pass calls verifyPin from a new installation id. After one pass the panel reports
        // two changes left; after three it offers none.
        for (int i = 0; i < moves; i++) {
            ApplicationSettings.setInstallationId(RuntimeEnvironment.getApplication(), "install-" + i);
            API.verifyPin(ApplicationSettings.getParkerId(sheet.landing), "9753", null, null, true);
        }
        // Clearing the parker before setting this install's id makes the sheet go through the
        // phone code and PIN as a returning user.
        Sheet.forgetParker();
        ApplicationSettings.setInstallationId(RuntimeEnvironment.getApplication(), "this-install");
        return sheet.textCodeTo(phone).enterCodeSentTo(phone).type(R.id.pin_code_field, "9753").tap(R.id.pin_action_button);
    }

    @Test
    public void lockedAccountOffersTheSwitchToThisDeviceWhileChangesAreLeft() throws Exception {
        Sheet sheet = onAnotherInstall("5551230005", 1);
        TestSupport.await(() -> sheet.text(R.id.pin_title).equals("Switch Device"));
        assertEquals("This account is in use on another device. Move it to this device? Changes left: 2",
                sheet.text(R.id.pin_verification_title));
        // The switch panel hides its back button, so the action button is the only way on.
        assertEquals(View.GONE, sheet.view(R.id.pin_back_button).getVisibility());

        sheet.tap(R.id.pin_action_button);
        assertNotNull(sheet.signedIn());
    }

    @Test
    public void lockedAccountWithNoChangesLeftOnlyShowsTheLockAndOkCloses() throws Exception {
        Sheet sheet = onAnotherInstall("5551230006", 3);
        TestSupport.await(() -> sheet.text(R.id.pin_title).equals("App Locked"));
        assertEquals("This account is in use on another device. Call +15555550100 for help.",
                sheet.text(R.id.pin_verification_title));
        assertEquals(View.GONE, sheet.view(R.id.pin_code_field).getVisibility());

        sheet.tap(R.id.pin_action_button);
        // OK closes the login fragment, and the half-done sign-in leaves no verification key
        // behind.
        TestSupport.await(() -> sheet.landing.getFragmentManager().findFragmentById(R.id.splashLoginFragmentContainer) == null);
        assertEquals(null, ApplicationSettings.getVerificationKey(sheet.landing));
    }
}
