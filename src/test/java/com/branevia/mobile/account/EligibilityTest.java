/*
 * Robolectric tests of the eligibility screen reached from the side menu, with its available,
 * enrolled and active program lists. Each test signs up a new parker under its own phone number.
 * Some tests enrol on the server with enrol before opening the screen, and some take a server call
 * down, so that the screen's first load shows the state being tested. names reads a list through
 * its adapter, and tap clicks a row with its real view, as a parker would.
 */
package com.branevia.mobile.account;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.api.API;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.PTEligibility;
import com.branevia.mobile.transit.eligibility.IFEligibilityActivity;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.views.SpinnerButton;
import com.branevia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.branevia.mobile.TestSupport.row;
import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EligibilityTest {

    private static IFEligibilityActivity open() {
        IFEligibilityActivity screen = Account.fromMenu(R.string.eligibility_title, IFEligibilityActivity.class);
        // The wrapper turns visible once the lists are filled; checking earlier would read empty
        // adapters.
        TestSupport.await(() -> screen.findViewById(R.id.eligibilityWrap).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static ListView list(IFEligibilityActivity screen, int id) {
        return screen.findViewById(id);
    }

    /** The programs a list shows, by name, e.g. "Student Pass, Senior Fare"; "" when it is hidden. */
    private static String names(IFEligibilityActivity screen, int id) {
        ListView list = list(screen, id);
        StringBuilder names = new StringBuilder();
        // The visibility check is part of the loop condition, so a hidden list gives "" even when
        // its adapter still holds items.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            names.append(i > 0 ? ", " : "").append(((PTEligibility) list.getAdapter().getItem(i)).getVerificationTypeName());
        }
        return names.toString();
    }

    private static void tap(ListView list, int position) {
        // Passes the row's view, unlike the side menu helper, so the screen's click listener gets
        // the row it reads from.
        list.performItemClick(row(list, position), position, position);
    }

    private static void enrol(String verificationId, String identifier) {
        // Enrols through the app's own API call, not the screen; the result is not checked.
        API.getAssociates(ApplicationSettings.getParkerId(Account.app()), identifier, verificationId,
                ApplicationSettings.getSessionKey(Account.app()));
    }

    @Test
    public void showsTheCatalogueWhileNotEnrolled() throws Exception {
        Account.signedIn("5550141");
        IFEligibilityActivity screen = open();

        // A new parker is enrolled in nothing, so all three programs are on offer and both empty
        // notices show.
        assertEquals("Student Pass, Senior Fare, Employer Commuter", names(screen, R.id.availableEligibilityList));
        assertEquals(StringUtil.getString(R.string.eligibility_enter_code), text(row(list(screen, R.id.availableEligibilityList), 0), R.id.eligibilityMeta));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noitems_active).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noitems_enroll).getVisibility());
    }

    @Test
    public void enrolsWithAnIdentifierAndALoneProgramBecomesActive() throws Exception {
        Account.signedIn("5550142");
        IFEligibilityActivity screen = open();
        tap(list(screen, R.id.availableEligibilityList), 0);
        EditText code = Account.inDialogue(screen, EditText.class);

        // An identifier the server rejects leaves the dialogue open with the failure title as the
        // field's error.
        code.setText("S999999");
        Account.inDialogue(screen, SpinnerButton.class).performClick();
        TestSupport.await(code::getError);
        assertEquals(StringUtil.getString(R.string.eligibility_enrollment_failure_title), code.getError().toString());

        // The same code padded with spaces is accepted.
        code.setText(" S100001 ");
        Account.inDialogue(screen, SpinnerButton.class).performClick();
        // With only one program enrolled, it goes straight to the active list and never appears
        // under enrolled.
        TestSupport.await(() -> "Student Pass".equals(names(screen, R.id.activeEligibilityList)));
        assertEquals("Senior Fare, Employer Commuter", names(screen, R.id.availableEligibilityList));
        assertEquals("", names(screen, R.id.enrolledEligibilityList));
        assertEquals("Valid from 2025-01-01 to 2030-12-31", text(row(list(screen, R.id.activeEligibilityList), 0), R.id.eligibilityMeta));
    }

    @Test
    public void aLoneProgramThatCannotBeMadeActiveIsListedAsEnrolled() throws Exception {
        Account.signedIn("5550144");
        enrol("301", "S100003");
        // With the call that makes a program active down, the lone enrolment stays in the enrolled
        // list.
        StubServer.down("setDefaultDeal");
        IFEligibilityActivity screen = open();
        assertEquals("Student Pass", names(screen, R.id.enrolledEligibilityList));
        assertEquals("Senior Fare, Employer Commuter", names(screen, R.id.availableEligibilityList));
    }

    @Test
    public void twoEnrolledStayInactiveUntilOneIsMadeActive() throws Exception {
        Account.signedIn("5550143");
        enrol("301", "S100002");
        enrol("302", "SR2001");
        IFEligibilityActivity screen = open();
        // Two enrolments are both listed as enrolled and neither is active until the parker picks
        // one.
        assertEquals("Student Pass, Senior Fare", names(screen, R.id.enrolledEligibilityList));
        assertEquals("", names(screen, R.id.activeEligibilityList));
        assertEquals("Code: SR2001", text(row(list(screen, R.id.enrolledEligibilityList), 1), R.id.eligibilityMeta));

        // Row 1 is Senior Fare; tapping it makes it active and leaves Student Pass enrolled.
        tap(list(screen, R.id.enrolledEligibilityList), 1);
        TestSupport.await(() -> "Senior Fare".equals(names(screen, R.id.activeEligibilityList)));
        assertEquals("Student Pass", names(screen, R.id.enrolledEligibilityList));
        assertEquals(StringUtil.getString(R.string.eligibility_activation_success_message), Account.toast());

        // Senior Fare has left the enrolled list, so row 0 is now Student Pass; making it active
        // moves Senior Fare back to enrolled.
        tap(list(screen, R.id.enrolledEligibilityList), 0);
        TestSupport.await(() -> "Student Pass".equals(names(screen, R.id.activeEligibilityList)));
        assertEquals("Senior Fare", names(screen, R.id.enrolledEligibilityList));
    }
}
