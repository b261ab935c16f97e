/*
 * Covers the forgotten-PIN reset after a returning user's code check. Without a card on file, the
 * reset button leads straight to a Reset PIN panel with a confirm field. With a card, the landing
 * page first opens the card update screen in reset mode; the test plays that screen's part by
 * saving the card again with the reset flag and answering result code 100. card saves a test card
 * through the app's own API calls, and each step feeds the next.
 */
package com.branevia.mobile.signin;

import android.content.Intent;
import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFCardUpdateActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.utils.ApplicationSettings;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PinResetTest {

    @Test
    public void forgottenPinWithoutACardIsResetThroughTheBypassAndSignsIn() throws Exception {
        Sheet sheet = Sheet.open();
        TestSupport.signUp("5551230004", "1357");
        Sheet.forgetParker();

        sheet.textCodeTo("5551230004").enterCodeSentTo("5551230004").tap(R.id.pin_reset_button);
        // While the reset request runs, the button shows the waiting label.
        assertEquals("Please wait ..", sheet.text(R.id.pin_reset_button));
        TestSupport.await(() -> sheet.text(R.id.pin_title).equals("Reset PIN")
                && sheet.view(R.id.pin_code_view).getVisibility() == View.VISIBLE);
        // A reset asks for the new PIN twice, unlike the plain Enter PIN panel.
        assertEquals(View.VISIBLE, sheet.view(R.id.pin_code_field_confirm).getVisibility());

        sheet.type(R.id.pin_code_field, "8642").type(R.id.pin_code_field_confirm, "8642").tap(R.id.pin_action_button);
        assertNotNull(sheet.signedIn());
        assertEquals("8642", ApplicationSettings.getUserPin(sheet.landing));
    }

    @Test
    public void aPinResetThatFindsNoServerStaysAResetAndIsSentAgain() throws Exception {
        Sheet sheet = Sheet.open();
        TestSupport.signUp("5551230009", "1357");
        Sheet.forgetParker();
        sheet.textCodeTo("5551230009").enterCodeSentTo("5551230009").tap(R.id.pin_reset_button);
        TestSupport.await(() -> sheet.text(R.id.pin_title).equals("Reset PIN"));

        sheet.type(R.id.pin_code_field, "8642").type(R.id.pin_code_field_confirm, "8642");
        // The call that finds no server must leave the panel in reset mode, so the retry still
        // sets the new PIN rather than checking it.
        sheet.tapAgainAfterNoServer(R.id.pin_action_button);
        assertNotNull(sheet.signedIn());
        // The stored PIN is the new one, which shows the retry went through as a reset.
        assertEquals("8642", ApplicationSettings.getUserPin(sheet.landing));
    }

    @Test
    public void forgottenPinWithACardOnFileIsResetAfterTheCardScreenAnswers100() throws Exception {
        Sheet sheet = Sheet.open();
        // The card goes on file under the new account's session key before the parker is
        // forgotten, with the reset flag off.
        card(TestSupport.signUp("5551230008", "1357"), null, false);
        Sheet.forgetParker();

        sheet.textCodeTo("5551230008").enterCodeSentTo("5551230008").tap(R.id.pin_reset_button);
        Intent cardScreen = TestSupport.nextStarted(sheet.landing);
        assertEquals(IFCardUpdateActivity.class.getName(), cardScreen.getComponent().getClassName());
        assertTrue(cardScreen.getBooleanExtra("isResetFlow", false));

        // What the card screen does in the reset flow: the card on file entered again, then result 100.
        card(null, ApplicationSettings.getVerificationKey(sheet.landing), true);
        shadowOf(sheet.landing).receiveResult(cardScreen, 100, null);
        TestSupport.await(() -> sheet.text(R.id.pin_title).equals("Reset PIN")
                && sheet.view(R.id.pin_code_view).getAlpha() == 1f);

        sheet.type(R.id.pin_code_field, "7531").type(R.id.pin_code_field_confirm, "7531").tap(R.id.pin_action_button);
        assertNotNull(sheet.signedIn());
    }

    /** Puts the card 4111 1111 1111 1111 on file through the app's API, as the card screen does. */
    private static void card(String sessionKey, String verificationKey, boolean resetPin) throws Exception {
        // Asks for one PCI token and takes the first entry of data.tokens.
        String token = API.getPciTokens("1", sessionKey).response.getJSONObject("data").getJSONArray("tokens").getString(0);
        // The card store returns the card hash and card type that the save call needs.
        JSONObject stored = API.savePaymentCardToCardStore("4111-1111-1111-1111", token, sessionKey).response.getJSONObject("data");
        JSONObject saved = API.savePaymentCard(ApplicationSettings.getParkerId(RuntimeEnvironment.getApplication()),
                stored.getString("cardhash"), "12", "2035", stored.getString("cardtype"), "1111", "28202", "123",
                "Ann Lee", "1 Main St", "", "Charlotte", "NC", resetPin, false, "Visa", sessionKey, verificationKey, true).response;
        // The save must report status 200 inside its response body.
        assertEquals(200, saved.getInt("status"));
    }
}
