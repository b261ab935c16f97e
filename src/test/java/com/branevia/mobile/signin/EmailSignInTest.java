/*
 * Creates an account by email. A malformed address is refused with a field error, and a valid one
 * leads to the code panel. A wrong code earns an error, the mailed code leads to the PIN panel,
 * and a confirmed new PIN signs in with the email stored.
 */
package com.branevia.mobile.signin;

import android.widget.EditText;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.utils.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class EmailSignInTest {

    @Test
    public void newAccountByEmailTakesTheMailedCodeAfterAWrongOneThenANewPin() {
        Sheet sheet = Sheet.open();
        sheet.tap(R.id.sin_create_account_button).on(R.id.sign_in_method_view)
                .type(R.id.sim_phone_email_field, "not an address@").tap(R.id.sim_action_button);
        assertEquals("Enter a valid mobile number or email address",
                ((EditText) sheet.view(R.id.sim_phone_email_field)).getError().toString());

        sheet.type(R.id.sim_phone_email_field, "ann@example.com").tap(R.id.sim_action_button)
                .on(R.id.verification_code_view);
        String code = TestSupport.codeSentTo("ann@example.com");
        // Picks a code that cannot match the one sent: 000, or 001 if 000 was the code sent.
        String wrong = code.equals("000") ? "001" : "000";
        sheet.type(R.id.svc_code_field, wrong).tap(R.id.svc_action_button);
        // Waits until the code field reports an error, since the check answers later than the tap.
        TestSupport.await(() -> ((EditText) sheet.view(R.id.svc_code_field)).getError());
        assertEquals("Invalid code", ((EditText) sheet.view(R.id.svc_code_field)).getError().toString());

        sheet.enterCodeSentTo("ann@example.com")
                .type(R.id.pin_code_field, "2468").type(R.id.pin_code_field_confirm, "2468").tap(R.id.pin_action_button);
        assertNotNull(sheet.signedIn());
        assertEquals("ann@example.com", ApplicationSettings.getEmail(sheet.landing));
    }
}
