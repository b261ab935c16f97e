/*
 * Tests two kinds of dialogue on IF screens. IFDialogue boxes are stacked inside the activity's
 * own layout and read back through FrameTest.dialogue. PDialog is a platform Dialog, found through
 * ShadowDialog. The first test stacks a confirmation under an API error, backs out of them one at
 * a time, and then checks a lone error. The second stops StubServer and expects the API error
 * message in a PDialog.
 */
package com.branevia.mobile.frame;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PDialog;
import com.branevia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** IFDialogue's stacked dialogues and ViewUtils' PDialog on IF screens, as the screens call them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void dialoguesStackAndBackLeavesThemOneByOne() {
        TestSupport.server();
        TestSupport.launch();
        IFTermsActivity screen = Robolectric.buildActivity(IFTermsActivity.class).setup().get();
        String company = StringUtil.getString(R.string.company_name);

        IFToolBox.showConfirmDialog(screen, screen.getDefaultIFDialogue(), "Remove?", "Remove the card?",
                StringUtil.getString(R.string.yes), StringUtil.getString(R.string.no), null, null);
        String[] confirm = {"Remove?", "Remove the card?"};
        // await returns the polled value once it is not null, so the box's title and message can
        // be compared directly.
        assertArrayEquals(confirm, TestSupport.await(() -> FrameTest.dialogue(screen)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.boxCloseIcon).getVisibility());
        // An error on top: it can't be closed, only left back to the box below.
        screen.showError(IFActivity.ERROR_API);
        // The error's title is the company name, and its message formats the same name into
        // api_error.
        String[] apiError = {company, String.format(StringUtil.getString(R.string.api_error), company)};
        assertArrayEquals(apiError, TestSupport.await(() -> FrameTest.dialogue(screen)));
        assertEquals(View.GONE, screen.findViewById(R.id.boxCloseIcon).getVisibility());
        // The first back removes only the top error and shows the confirmation again; the second
        // removes that box, and the screen stays open.
        screen.onBackPressed();
        assertArrayEquals(confirm, FrameTest.dialogue(screen));
        screen.onBackPressed();
        assertNull(FrameTest.dialogue(screen));
        assertFalse(screen.isFinishing());

        // Alone, the error stays until its button is tapped; back goes to the screen.
        screen.showError(IFActivity.ERROR_API);
        TestSupport.await(() -> FrameTest.dialogue(screen));
        FrameTest.tapDialogueButton(screen);
        assertNull(FrameTest.dialogue(screen));
        screen.showError(IFActivity.ERROR_API);
        TestSupport.await(() -> FrameTest.dialogue(screen));
        screen.onBackPressed();
        // With a lone error showing, back leaves the screen finishing, unlike the stacked case
        // above, where back only closed boxes.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noAnswerOnSilentReloginShowsErrorDialog() throws Exception {
        TestSupport.server();
        TestSupport.launch();
        TestSupport.signUp("5550301", "1234");
        Application app = RuntimeEnvironment.getApplication();
        // The user stays signed up but has no session key, and StubServer is stopped, so requests
        // made while building the screen get no answer.
        ApplicationSettings.setSessionKey(app, null);
        StubServer.stop();
        try {
            Robolectric.buildActivity(IFTermsActivity.class).setup();
            Dialog dialog = TestSupport.await(() -> ShadowDialog.getLatestDialog());
            assertTrue(dialog instanceof PDialog && dialog.isShowing());
            // PDialog's message uses the app name, not the company name used by the IFDialogue
            // error above.
            assertEquals(String.format(StringUtil.getString(R.string.api_error), StringUtil.getString(R.string.app_name)),
                    ((TextView) dialog.findViewById(R.id.message)).getText().toString());
            dialog.findViewById(R.id.btnOk).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            // StubServer is restarted in finally, so a failed assertion does not leave it stopped
            // for later tests.
            StubServer.start();
        }
    }
}
