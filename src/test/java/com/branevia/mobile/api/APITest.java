/*
 * Checks the API client against StubServer by walking a rider through sign-up and sign-in.
 * verifyPhone asks for an SMS code, reads it from the server's outbox and enters a wrong code and
 * then the right one. The main test verifies the phone, saves a parker with a PIN, verifies again
 * and checks that the wrong PIN is refused and the right one yields a session key that can read
 * the account. Two more tests drive APIRequest directly with PUT and show that a stopped server
 * gives a FAILURE status with no body.
 */
package com.branevia.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.branevia.mobile.R;
import com.branevia.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APITest {

    /**
     * One number serves every request, so the outbox, the saved parker and the account all refer
     * to the same number.
     */
    private static final String PHONE = "5551234567";

    @Before
    public void setUp() {
        StubServer.start();
        // Reset runs before every test. signUpThenSignInWithRightAndWrongPin expects haspin to be
        // false on its first verification, which only holds if no earlier test left a parker saved
        // under PHONE.
        StubServer.reset();
    }

    /** Asks for a code by SMS, reads it from the stand-in's outbox, and enters it. */
    private JSONObject verifyPhone() throws Exception {
        APIResponse started = API.startVerification(API.VerificationMethod.SMS, "+1", PHONE, null);
        assertEquals(APIResponse.RequestStatus.SUCCESS, started.status);
        assertEquals(200, started.response.getInt("status"));
        String message = StubServer.lastMessage(PHONE);
        // The code is taken as the message's last three characters, so "Your verification code is
        // 482" gives "482".
        String code = message.substring(message.length() - 3);

        // The wrong code is always different from the real one: "001" if the real code is "000",
        // otherwise "000". It is sent before the right code, so the 200 on the next line also
        // shows that a rejected attempt does not stop the real code from working.
        assertEquals(404, API.verifyCode(PHONE, code.equals("000") ? "001" : "000", null).response.getInt("status"));
        APIResponse verified = API.verifyCode(PHONE, code, null);
        assertEquals(200, verified.response.getInt("status"));
        return verified.response.getJSONObject("data");
    }

    @Test
    public void signUpThenSignInWithRightAndWrongPin() throws Exception {
        JSONObject data = verifyPhone();
        assertFalse(data.getBoolean("haspin"));
        // The verification key from the SMS step is what lets saveParker create the parker.
        String verificationKey = data.getString("ppverifiedparker");

        APIResponse saved = API.saveParker("+1", PHONE, null, "1234", true, null, verificationKey);
        assertEquals(200, saved.response.getInt("status"));
        // The parker id that saveParker returns must match the one that the second verification
        // reports.
        String parkerId = saved.response.getJSONObject("data").getString("parkerid");

        // signing in again: the code now finds the parker
        data = verifyPhone();
        assertTrue(data.getBoolean("haspin"));
        assertEquals(parkerId, data.getString("parkerid"));
        // The second verification issues a fresh key, and both PIN checks below use it.
        verificationKey = data.getString("ppverifiedparker");

        APIResponse wrong = API.verifyPin(parkerId, "4321", null, verificationKey, false);
        // optInt gives 0 when errorcode is absent, so an accepted wrong PIN fails this assertion
        // instead of throwing.
        assertEquals(206, wrong.response.optInt("errorcode"));

        APIResponse right = API.verifyPin(parkerId, "1234", null, verificationKey, false);
        assertEquals(200, right.response.getInt("status"));
        // Only a correct PIN returns ppsessiondata, and getAccountInfo needs it as the session
        // key.
        String sessionKey = right.response.getJSONObject("data").getString("ppsessiondata");
        APIResponse account = API.getAccountInfo(parkerId, sessionKey);
        assertEquals(PHONE, account.response.getJSONObject("data").getString("phonenumber"));
    }

    @Test
    public void aPutRequestIsSentWithItsForm() throws Exception {
        // The URL is the app's base URL resource with the function name appended, which bypasses
        // the API helpers.
        APIRequest request = new APIRequest(RuntimeEnvironment.getApplication().getString(R.string.api_base_url) + "startVerification", null);
        request.setRequestMethod(APIRequest.RequestMethod.PUT);
        request.addParam("phonenumber", PHONE);
        request.execute();
        assertEquals(200, new JSONObject(request.getResponse()).getInt("status"));
        // The SMS reaching PHONE shows that the phonenumber form field arrived with the PUT.
        assertTrue(StubServer.lastMessage(PHONE).startsWith("Your verification code is"));
    }

    @Test
    public void noServerGivesFailure() {
        // With the server stopped the request cannot connect, and the finally block restarts the
        // server so later tests still have one.
        StubServer.stop();
        try {
            APIResponse response = API.verifyPin("1001", "1234", null, null, false);
            assertEquals(APIResponse.RequestStatus.FAILURE, response.status);
            // A transport failure leaves response null rather than an empty JSON object.
            assertNull(response.response);
        } finally {
            StubServer.start();
        }
    }
}
