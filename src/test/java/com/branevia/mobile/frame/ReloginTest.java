/*
 * Checks the silent sign-in that an IF screen runs on start when a parker id and PIN are stored
 * but no session key is. restart clears the in-memory key and builds IFTermsActivity. The screen
 * then either gets a new key from the stub server or shows a dialogue. dialogueThenLogout reads
 * that dialogue through FrameTest, dismisses it and follows the app's restart at SplashActivity.
 * Each test first sets up server state through TestSupport and API calls, then restarts.
 */
package com.branevia.mobile.frame;

import android.app.Application;
import android.content.Intent;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A returning user with a stored PIN is signed in again silently when an IF screen starts. */
@RunWith(RobolectricTestRunner.class)
public class ReloginTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        TestSupport.server();
        // launch is called for its setup; its returned intent is not used here.
        TestSupport.launch();
    }

    /** The app starts again: the session key lived in memory only, the PIN is stored. */
    private IFTermsActivity restart() {
        // Only the session key goes; the parker id and PIN stay stored, and that state is what
        // starts the silent sign-in.
        ApplicationSettings.setSessionKey(app, null);
        // IFTermsActivity needs no intent and stands for any IF screen.
        return Robolectric.buildActivity(IFTermsActivity.class).setup().get();
    }

    /** The dialogue shows the title and message; OK signs the user out and restarts the app. */
    private void dialogueThenLogout(IFTermsActivity screen, String title, String message) {
        // The dialogue is awaited because the sign-in answer arrives after setup returns.
        assertArrayEquals(new String[]{title, message}, TestSupport.await(() -> FrameTest.dialogue(screen)));
        FrameTest.tapDialogueButton(screen);
        Intent restart = TestSupport.await(() -> org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity());
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The parker id and PIN are both cleared, so the next start cannot try the silent sign-in
        // again.
        assertNull(ApplicationSettings.getParkerId(app));
        assertNull(ApplicationSettings.getUserPin(app));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storedPinGivesNewSessionKeyOnStart() throws Exception {
        String first = TestSupport.signUp("5550201", "1234");
        restart();
        String renewed = TestSupport.await(() -> ApplicationSettings.getSessionKey(app));
        // A different key shows a fresh sign-in took place, and the account call made with it
        // shows the server accepts it.
        assertNotEquals(first, renewed);
        assertEquals(200, API.getAccountInfo(ApplicationSettings.getParkerId(app), renewed).response.getInt("status"));
    }

    @Test
    public void pinChangedElsewhereShowsDialogueAndSignsOut() throws Exception {
        String key = TestSupport.signUp("5550202", "1234");
        // The PIN is changed on the server with the live key, so the stored 1234 no longer
        // matches.
        API.updateParkerPin(ApplicationSettings.getParkerId(app), "4321", key, ApplicationSettings.getVerificationKey(app));
        dialogueThenLogout(restart(), StringUtil.getString(R.string.lw_error_title),
                StringUtil.getString(R.string.lw_error_pin_changed));
    }

    @Test
    public void appLockOffersMovingTheAccountHere() throws Exception {
        TestSupport.signUp("5550203", "1234");
        // A new installation id makes the server see another phone, which puts the account under
        // the app lock.
        ApplicationSettings.setInstallationId(app, "second-phone");
        IFTermsActivity screen = restart();
        // The message is filled with 3, the number of moves that appLockWithNoMovesLeftSignsOut
        // uses up before the lock signs the user out.
        assertArrayEquals(new String[]{StringUtil.getString(R.string.transit_lw_app_lock_switch_title),
                        StringUtil.getString(R.string.transit_lw_app_lock_switch_message, 3)},
                TestSupport.await(() -> FrameTest.dialogue(screen)));
        // Accepting the move signs the user in on this phone: a session key appears and no
        // dialogue remains.
        FrameTest.tapDialogueButton(screen);
        TestSupport.await(() -> ApplicationSettings.getSessionKey(app));
        assertNull(FrameTest.dialogue(screen));
    }

    @Test
    public void serverWordingWithPlainOrRepeatedSpecifiersIsFilledIn() throws Exception {
        int message = R.string.transit_lw_app_lock_switch_message;
        // Plain %d specifiers in the server wording take the arguments in order, so 1 and 3 give
        // "1 of 3".
        TestSupport.withServerString("transit_lw_app_lock_switch_message", "Moves left: %d of %d",
                () -> assertEquals("Moves left: 1 of 3", StringUtil.getString(message, 1, 3)));
        // A repeated %1$d reads the first argument both times, so the single argument 3 fills both
        // places.
        TestSupport.withServerString("transit_lw_app_lock_switch_message", "Moves left: %1$d (%1$d)",
                () -> assertEquals("Moves left: 3 (3)", StringUtil.getString(message, 3)));
    }

    @Test
    public void appLockWithNoMovesLeftSignsOut() throws Exception {
        TestSupport.signUp("5550204", "1234");
        // Three moves, to phone-1, phone-2 and phone-3, each a PIN check with the last flag set,
        // use up the moves, so phone-4 then meets the lock with none left.
        for (int i = 1; i <= 3; i++) {
            ApplicationSettings.setInstallationId(app, "phone-" + i);
            API.verifyPin(ApplicationSettings.getParkerId(app), "1234", null, ApplicationSettings.getVerificationKey(app), true);
        }
        ApplicationSettings.setInstallationId(app, "phone-4");
        dialogueThenLogout(restart(), StringUtil.getString(R.string.transit_lw_app_lock_title),
                StringUtil.getString(R.string.info_first_app_lock_message, IFToolBox.getOperatorSettings(app).getHelpnumber()));
    }

    @Test
    public void unknownAccountShowsTechnicalErrorAndSignsOut() {
        // A parker id that was never signed up, stored with a PIN, makes the silent sign-in fail
        // as an unknown account.
        ApplicationSettings.setParkerId(app, "424242");
        ApplicationSettings.setUserPin(app, "1234");
        dialogueThenLogout(restart(), StringUtil.getString(R.string.technical_difficulties_title),
                StringUtil.getString(R.string.technical_difficulties));
    }
}
