/*
 * Covers the bug report screen end to end against the stub server. The path runs through the
 * comment, an email prompt when the account has none, and the upload to the logger endpoint with
 * phone details and a zip of the stored logs. It ends with the alert shown after the upload.
 * LoggerFunctions on the stub side records each request it gets, and the tests read those requests
 * back. The second test stops the stub server to see how the screen handles getting no answer.
 * entries is shared with CrashReportTest.
 */
package com.branevia.mobile.help;

import static com.branevia.mobile.TestSupport.find;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFSendBugActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.stubserver.LoggerFunctions;
import com.branevia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {

    /** The names of the entries of a zip. */
    static String entries(byte[] zip) throws Exception {
        StringBuilder names = new StringBuilder();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Each name is followed by a space, so one entry gives "logcat_1.txt " with a trailing
            // space, and an empty zip gives an empty string.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.append(e.getName()).append(' ');
        }
        return names.toString();
    }

    @Test
    public void bugReportAsksForEmailFirstThenUploadsCommentDetailsAndLogs() throws Exception {
        TestSupport.server();
        TestSupport.launch();
        // signUp sets no email on the account, which sends the screen through the email dialogue
        // first.
        String session = TestSupport.signUp("5550001202", "1234");
        Application app = RuntimeEnvironment.getApplication();
        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        // There is one log file in files/logs, and the report's zip must hold exactly that file.
        Files.write(new File(logs, "logcat_1.txt").toPath(), "earlier log".getBytes());

        final IFSendBugActivity screen = Robolectric.buildActivity(IFSendBugActivity.class, new Intent(app, IFSendBugActivity.class)).setup().get();
        View send = screen.findViewById(R.id.info_first_bottom_bar_button);
        // With no comment typed yet, the send button does not react.
        assertTrue(!send.isClickable());
        ((EditText) screen.findViewById(R.id.commentsText)).setText("Ticket did not show");
        send.performClick();

        // no email on the account yet: the dialogue asks for one
        View box = screen.findViewById(R.id.boxContainer);
        // The email field and its button are found inside boxContainer, where the dialogue is
        // drawn.
        find(box, EditText.class).setText("rider@example.com");
        TestSupport.assertOnScreen(find(box, EditText.class));
        TestSupport.assertOnScreen(find(box, Button.class));
        find(box, Button.class).performClick();

        // The lambda gives null until the stub logger has a request, then the list of all requests
        // it got.
        List<Map<String, Object>> received = TestSupport.await(() -> LoggerFunctions.received().isEmpty() ? null : LoggerFunctions.received());
        Map<String, Object> report = received.get(0);
        assertEquals("/logger/ppLogger.php", report.get("path"));
        assertEquals(ApplicationSettings.getParkerId(app), report.get("id"));
        assertEquals(app.getString(R.string.operator_id), report.get("whitelabeloperatorid"));
        // The user's comment comes first, then a blank line, then the phone details as JSON text.
        assertTrue(((String) report.get("comment")).startsWith("Ticket did not show\n\n Phone Details:"));
        assertTrue(((String) report.get("comment")).contains("\"osname\": \"android\""));
        assertEquals("logcat_1.txt ", entries((byte[]) report.get("file")));
        // The email entered in the dialogue is saved on the account on the server.
        assertEquals("rider@example.com", API.getAccountInfo(ApplicationSettings.getParkerId(app), session).response.getJSONObject("data").getString("emailaddress"));

        // the success alert closes the screen
        TestSupport.await(() -> IFToolBox.getString(screen, R.string.sm_send_report_success_title).equals(((TextView) screen.findViewById(R.id.boxTitle)).getText().toString()));
        // The alert's button dismisses it and finishes the screen.
        find(screen.findViewById(R.id.boxContainer), Button.class).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noAnswerToTheUploadEndsTheLoaderWithAnError() throws Exception {
        TestSupport.server();
        TestSupport.launch();
        TestSupport.signUp("5550001203", "1234");
        Application app = RuntimeEnvironment.getApplication();
        // This flag makes the screen skip the email dialogue and upload at once.
        ApplicationSettings.setHasEmailAddress(app, true);
        final IFSendBugActivity screen = Robolectric.buildActivity(IFSendBugActivity.class, new Intent(app, IFSendBugActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.commentsText)).setText("Ticket did not show");

        // With the stub server stopped, the upload gets no answer; the finally block starts it
        // again so later tests have a server even if this one fails.
        StubServer.stop();
        try {
            screen.findViewById(R.id.info_first_bottom_bar_button).performClick();
            // stepUntil runs until the box title is the company name, the title the error alert is
            // shown with.
            TestSupport.stepUntil(() -> IFToolBox.getString(screen, R.string.company_name).equals(((TextView) screen.findViewById(R.id.boxTitle)).getText().toString()));
        } finally {
            StubServer.start();
        }
        // The loader dialogue is closed once the error shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
