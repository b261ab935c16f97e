package com.branevia.mobile.signin;

import android.widget.EditText;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ReturningUserTest {

    @Test
    public void returningUserEntersTheCodeThenThePinAndAWrongPinShowsItsError() throws Exception {
        Sheet sheet = Sheet.open();
        String firstSession = TestSupport.signUp("5551230003", "4321");
        Sheet.forgetParker();

        sheet.textCodeTo("5551230003").enterCodeSentTo("5551230003");
        assertEquals("Enter PIN", sheet.text(R.id.pin_title));
        sheet.type(R.id.pin_code_field, "1111").tap(R.id.pin_action_button);
        TestSupport.await(() -> ((EditText) sheet.view(R.id.pin_code_field)).getError());
        assertEquals("Wrong PIN", ((EditText) sheet.view(R.id.pin_code_field)).getError().toString());

        sheet.type(R.id.pin_code_field, "4321").tap(R.id.pin_action_button);
        assertNotEquals(firstSession, sheet.signedIn());
    }
}
