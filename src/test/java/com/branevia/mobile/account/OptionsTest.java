/*
 * Robolectric tests of the options screen: reminders and their sound, email receipts, splash and
 * default page, the app's language, and failed saves. Settings the account keeps are checked on
 * the stub server through Account.server. Settings kept on the device are checked in
 * ApplicationSettings or LandingPage. Operator flags are set with Account.operator before the
 * screen opens, since the screen reads them when it starts.
 */
package com.branevia.mobile.account;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFOptionsActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.stubserver.StubServer;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /** The options screen once the account's settings are on it. */
    private static IFOptionsActivity open() {
        IFOptionsActivity screen = Account.fromMenu(R.string.info_first_side_menu_options, IFOptionsActivity.class);
        // Receipts start enabled for a new account, so the checked box shows the account's
        // settings have reached the screen.
        TestSupport.await(() -> box(screen, R.id.ifo_email_receipt_chkbx).isChecked());
        return screen;
    }

    private static CheckBox box(IFOptionsActivity screen, int id) {
        return screen.findViewById(id);
    }

    private static boolean saved(String key, int value) throws Exception {
        // Asks the server again on every call, so it can be polled inside await.
        return Account.server().getInt(key) == value;
    }

    @Test
    public void remindersAreSavedAndTheirSoundFollowsThem() throws Exception {
        Account.signedIn("5550131");
        // Reminders are offered by parking operators.
        Account.operator("parking_enabled", "1");
        // Transit is switched off so the reminder options are shown.
        Account.operator("transit_enabled", "0");
        IFOptionsActivity screen = open();
        CheckBox reminders = box(screen, R.id.ifo_enable_reminders_chkbx);
        CheckBox sound = box(screen, R.id.ifo_reminder_sound_chkbx);
        assertEquals(View.VISIBLE, reminders.getVisibility());
        assertTrue(reminders.isChecked());

        assertTrue(sound.isChecked());
        // The sound switch is stored on the device at once, with no server call to wait for.
        sound.performClick();
        assertFalse(ApplicationSettings.isEnabledReminderSound(screen));
        sound.performClick();
        assertTrue(ApplicationSettings.isEnabledReminderSound(screen));
        // Turning reminders off saves only sendreminder, leaving enablereceipt at 1, and unchecks
        // and disables the sound box, clearing the stored sound setting too.
        reminders.performClick();
        TestSupport.await(() -> saved("sendreminder", 0));
        assertTrue(saved("enablereceipt", 1));
        assertFalse(sound.isChecked());
        assertFalse(sound.isEnabled());
        assertFalse(ApplicationSettings.isEnabledReminderSound(screen));

        reminders.performClick();
        TestSupport.await(() -> saved("sendreminder", 1));
        // Turning reminders back on re-enables the sound box.
        assertTrue(sound.isEnabled());
    }

    @Test
    public void receiptsWithoutAnAddressAskForOneFirst() throws Exception {
        Account.signedIn("5550132");
        IFOptionsActivity screen = open();
        CheckBox receipts = box(screen, R.id.ifo_email_receipt_chkbx);

        // The first click turns receipts off on the server.
        receipts.performClick();
        TestSupport.await(() -> saved("enablereceipt", 0));
        receipts.performClick();
        // Turning receipts back on without an address leaves the box unchecked and opens the
        // address dialogue.
        assertFalse(receipts.isChecked());
        Account.inDialogue(screen, EditText.class).setText("rider@example.com");
        Account.inDialogue(screen, Button.class).performClick();

        // Submitting the address both stores it on the account and enables receipts.
        TestSupport.await(() -> saved("enablereceipt", 1));
        assertTrue(receipts.isChecked());
        assertEquals("rider@example.com", Account.server().getString("emailaddress"));
    }

    @Test
    public void splashAndDefaultPageAreKeptOnThisDevice() throws Exception {
        Account.signedIn("5550133");
        // With the operator forcing the splash, the default page can't be chosen.
        Account.operator("show_splash_always", "1");
        IFOptionsActivity screen = open();
        CheckBox splash = box(screen, R.id.ifo_show_splash_always);
        Spinner defaultPage = screen.findViewById(R.id.ifo_def_activity_spinner);
        assertTrue(splash.isChecked());
        assertFalse(defaultPage.isEnabled());

        splash.performClick();
        // Unchecking stores "0" on the device and unlocks the default page choice.
        assertEquals("0", ApplicationSettings.getShowSplashAlways(screen));
        assertTrue(defaultPage.isEnabled());
        defaultPage.setSelection(1);
        // Entry 1 of the default page spinner is the transit session screen.
        TestSupport.await(() -> LandingPage.getDefault() == IFTransitSessionActivity.class);
    }

    @Test
    public void languageChangeRestartsOnTheDefaultPageInThatLanguage() throws Exception {
        Account.signedIn("5550134");
        IFOptionsActivity screen = open();
        Spinner language = screen.findViewById(R.id.ifo_locale_spinner);
        assertEquals(View.VISIBLE, language.getVisibility());
        // Three languages are offered; entry 2 is stored as "es_US".
        assertEquals(3, language.getAdapter().getCount());

        language.setSelection(2);
        Intent restart = TestSupport.nextStarted(screen);
        assertEquals(IFTransitTicketManagerActivity.class.getName(), restart.getComponent().getClassName());
        // The restart opens the ticket manager and clears the task, so the old screens don't stay
        // behind in the previous language.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        TestSupport.await(screen::isFinishing);
        assertEquals("es_US", ApplicationSettings.getInAppLanguageSettingNoDefault(screen));
        IFTransitTicketManagerActivity home = Robolectric.buildActivity(IFTransitTicketManagerActivity.class, restart).setup().get();
        // The restarted screen and StringUtil both give the Spanish title.
        assertEquals("Mis boletos", text(home, R.id.info_first_titleBar_title));
        assertEquals("Mis boletos", StringUtil.getString(R.string.info_first_ticket_wallet_activity_title));
    }

    @Test
    public void noAnswerToASaveOrALanguageChangeEndsTheLoaderWithAnError() throws Exception {
        Account.signedIn("5550135");
        IFOptionsActivity screen = open();
        StubServer.stop();
        try {
            box(screen, R.id.ifo_email_receipt_chkbx).performClick();
            // Polled with stepUntil while the server is down, until the failed save shows its
            // toast.
            TestSupport.stepUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(StringUtil.getString(R.string.api_error), Account.toast());
            // The loader is gone after the error rather than left on screen.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            ((Spinner) screen.findViewById(R.id.ifo_locale_spinner)).setSelection(2);
            // A failed language change shows a box titled with the company name, and the screen
            // stays open instead of restarting.
            TestSupport.stepUntil(() -> IFToolBox.getString(screen, R.string.company_name).equals(text(screen, R.id.boxTitle)));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(screen.isFinishing());
        } finally {
            // Restarted in finally so the server is up for the next test even when an assertion
            // fails.
            StubServer.start();
        }
    }
}
