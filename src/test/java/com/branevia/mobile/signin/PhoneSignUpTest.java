/*
 * Signs a new account up by phone with the code delivered as an incoming SMS broadcast, then
 * checks the mismatch error before a matching PIN signs in. A second test taps the PIN button
 * while the server is stopped. sms builds the broadcast by packing the message body, seven bits
 * per character, after a fixed header.
 */
package com.branevia.mobile.signin;

import android.content.Intent;
import android.provider.Telephony;
import android.widget.EditText;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PhoneSignUpTest {

    @Test
    public void newAccountByPhoneTakesTheTextedCodeFromTheIncomingSmsThenANewPinTwice() {
        Sheet sheet = Sheet.open();
        sheet.tap(R.id.sin_create_account_button).on(R.id.sign_in_method_view).phoneCode("5551230001");
        assertEquals("Enter the code we sent to 5551230001", sheet.text(R.id.svc_verification_title));

        // The SMS reaches IFSMSReceiver (declared in the manifest), which fills in and submits the code.
        RuntimeEnvironment.getApplication().sendBroadcast(sms(StubServer.lastMessage("5551230001")));
        sheet.on(R.id.pin_code_view);
        // The code field holds the texted code, showing that the receiver filled it in, not the
        // test.
        assertEquals(TestSupport.codeSentTo("5551230001"), sheet.text(R.id.svc_code_field));

        sheet.type(R.id.pin_code_field, "1234").type(R.id.pin_code_field_confirm, "1243").tap(R.id.pin_action_button);
        assertEquals("The PINs do not match. Try again.", ((EditText) sheet.view(R.id.pin_code_field_confirm)).getError().toString());
        sheet.type(R.id.pin_code_field_confirm, "1234").tap(R.id.pin_action_button);
        assertNotNull(sheet.signedIn());
    }

    @Test
    public void aNewPinThatFindsNoServerFreesTheButtonAndIsSavedOnTheNextTap() {
        Sheet sheet = Sheet.open();
        sheet.tap(R.id.sin_create_account_button).on(R.id.sign_in_method_view).phoneCode("5551230011")
                .enterCodeSentTo("5551230011").type(R.id.pin_code_field, "1234").type(R.id.pin_code_field_confirm, "1234");
        // The PIN button must become clickable again after the failed call, and the retry then
        // signs in.
        sheet.tapAgainAfterNoServer(R.id.pin_action_button);
        assertNotNull(sheet.signedIn());
    }

    /** An SMS_RECEIVED broadcast carrying one GSM SMS-DELIVER PDU from 12345 with the body. */
    static Intent sms(String body) {
        byte[] head = {0, 4, 5, (byte) 0x81, 0x21, 0x43, (byte) 0xF5, 0, 0, 0x52, 0x10, 0x10, 0, 0, 0, 0, (byte) body.length()};
        // Makes room for the body at seven bits per character, rounded up: six characters take
        // (42+7)/8 = 6 bytes.
        byte[] pdu = Arrays.copyOf(head, head.length + (body.length() * 7 + 7) / 8);
        for (int i = 0; i < body.length(); i++) {
            // Character i starts i*7 bits past the header. For example, i = 3 gives bit 21, which
            // is byte head.length+2 at offset 5.
            int c = body.charAt(i) & 0x7F, bit = i * 7, at = head.length + bit / 8;
            pdu[at] |= (byte) (c << (bit % 8));
            // At offsets 0 and 1 all seven bits fit in one byte. From offset 2 on, the top bits
            // spill into the next byte: offset 5 keeps three bits and moves four.
            if (bit % 8 > 1) pdu[at + 1] |= (byte) (c >> (8 - bit % 8));
        }
        // The format extra tells the platform to parse the PDU as a 3GPP message.
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp");
    }
}
