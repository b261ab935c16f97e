/*
 * Signs in an existing account by phone code and PIN. A wrong PIN shows its error, and the correct
 * one sent while the server is down frees the button; the retry then opens a new session. The
 * second test stops the server just after the code check, while the parker status request is
 * pending, and expects the code button to become tappable again.
 */
package com.branevia.mobile.signin;

import android.widget.EditText;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

    @Test
    public void returningUserEntersTheCodeThenThePinAndAWrongPinShowsItsErrorAndNoServerFreesTheButton() throws Exception {
        Sheet sheet = Sheet.open();
        String firstSession = TestSupport.signUp("5551230003", "4321");
        Sheet.forgetParker();

        sheet.textCodeTo("5551230003").enterCodeSentTo("5551230003");
        assertEquals("Enter PIN", sheet.text(R.id.pin_title));
        sheet.type(R.id.pin_code_field, "1111").tap(R.id.pin_action_button);
        TestSupport.await(() -> ((EditText) sheet.view(R.id.pin_code_field)).getError());
        assertEquals("Wrong PIN", ((EditText) sheet.view(R.id.pin_code_field)).getError().toString());

        sheet.type(R.id.pin_code_field, "4321").tapAgainAfterNoServer(R.id.pin_action_button);
        // A successful sign-in yields a session key different from the one signUp returned.
        assertNotEquals(firstSession, sheet.signedIn());
    }

    @Test
    public void whenTheParkerStatusFindsNoServerTheCodeButtonIsFreedAgain() throws Exception {
        Sheet sheet = Sheet.open();
        TestSupport.signUp("5551230010", "4321");
        Sheet.forgetParker();
        sheet.textCodeTo("5551230010").type(R.id.svc_code_field, TestSupport.codeSentTo("5551230010")).tap(R.id.svc_action_button);
        // the code is checked on a worker thread, which then posts the step asking for the parker's status
        for (int i = 0; i < 500 && ApplicationSettings.getParkerId(sheet.landing) == null; i++) Thread.sleep(10);
        // The parker id appears once the code check has stored it. The extra 200 ms lets the
        // status step be posted before the server stops.
        Thread.sleep(200);
        StubServer.stop();
        try {
            TestSupport.await(() -> sheet.view(R.id.svc_action_button).isClickable());
        } finally {
            // The server is restarted even if the wait fails, so later tests still have one.
            StubServer.start();
        }
    }
}
