/*
 * Robolectric tests of the profile screen: loading the account, changing country and state, and
 * saving under the operator's field rules. Some tests write the account through
 * API.updateAccountInfo before opening the screen, and read the saved result back with
 * Account.server. The state and country spinners are read through their selected PState and
 * PCountry. Picking a country fetches its states, and tests wait for the new list before picking
 * one.
 */
package com.branevia.mobile.account;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFProfileActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PCountry;
import com.branevia.mobile.utils.PState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static IFProfileActivity open() {
        return Account.fromMenu(R.string.info_first_side_menu_profile, IFProfileActivity.class);
    }

    private static String state(IFProfileActivity screen) {
        Object s = ((Spinner) screen.findViewById(R.id.ifp_state)).getSelectedItem();
        // Null while the spinner has nothing selected, for instance before its states have loaded.
        return s == null ? null : ((PState) s).getName();
    }

    private static String country(IFProfileActivity screen) {
        Object c = ((Spinner) screen.findViewById(R.id.ifp_country)).getSelectedItem();
        return c == null ? null : ((PCountry) c).getName();
    }

    private static void type(IFProfileActivity screen, int field, String value) {
        ((EditText) screen.findViewById(field)).setText(value);
    }

    private static void save(IFProfileActivity screen) {
        screen.findViewById(R.id.info_first_bottom_bar_button).performClick();
    }

    @Test
    public void loadsTheAccountWithItsCountryAndState() throws Exception {
        String parker = Account.signedIn("5550121");
        HashMap<String, String> profile = new HashMap<>();
        profile.put("firstname", "Ada");
        profile.put("paddressstateabbreviation", "NC");
        profile.put("paddresscountry", "US");
        // updateAccountInfo takes the session key inside the same map as the fields.
        profile.put("sessionKey", ApplicationSettings.getSessionKey(Account.app()));
        API.updateAccountInfo(profile);

        IFProfileActivity screen = open();
        // The name and the state arrive separately, so both are waited for.
        TestSupport.await(() -> "NC".equals(state(screen)) && "Ada".equals(text(screen, R.id.first_name)));
        assertEquals("United States", country(screen));
        // The user id line ends with the parker id that sign-up stored.
        assertTrue(text(screen, R.id.user_id_value).endsWith(parker));
        // The phone the parker signed in with can't be changed here.
        assertFalse(screen.findViewById(R.id.ifp_phone).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.user_address_fields).getVisibility());
    }

    @Test
    public void changingTheCountryReloadsItsStatesAndSaveSendsThem() throws Exception {
        Account.signedIn("5550122");
        IFProfileActivity screen = open();
        Spinner states = screen.findViewById(R.id.ifp_state);
        // 51 entries mark the first country's states as loaded.
        TestSupport.await(() -> screen.findViewById(R.id.user_info_views).getVisibility() == View.VISIBLE && states.getAdapter().getCount() == 51);

        ((Spinner) screen.findViewById(R.id.ifp_country)).setSelection(1);
        TestSupport.await(() -> states.getAdapter().getCount() == 13);
        // the change can fetch the country's states twice: the later answer lands before a pick
        Thread.sleep(500);
        TestSupport.await(() -> true);
        assertEquals("Canada", country(screen));
        // Entry 8 of Canada's list is ON.
        states.setSelection(8);
        TestSupport.await(() -> "ON".equals(state(screen)));
        type(screen, R.id.first_name, "Grace");
        type(screen, R.id.ifp_email, "grace@example.com");
        save(screen);

        // A successful save closes the screen, then shows the success toast.
        TestSupport.await(screen::isFinishing);
        assertEquals(StringUtil.getString(R.string.pfw_save_success_message), Account.toast());
        assertEquals("CA", Account.server().getString("country_abbreviation"));
        assertEquals("ON", Account.server().getString("stateabbreviation"));
        assertEquals("grace@example.com", Account.server().getString("emailaddress"));
        // Saving an email address also sets the device's has-email flag used by receipts.
        assertTrue(ApplicationSettings.getHasEmailAddress(Account.app()));
    }

    @Test
    public void aCountryWithoutTheSavedStateSelectsTheOperatorsDefaultState() throws Exception {
        Account.signedIn("5550124");
        // The operator's default state is ON; the account is saved with US and NC.
        Account.operator("default_state", "ON");
        HashMap<String, String> profile = new HashMap<>();
        profile.put("paddressstateabbreviation", "NC");
        profile.put("paddresscountry", "US");
        profile.put("sessionKey", ApplicationSettings.getSessionKey(Account.app()));
        API.updateAccountInfo(profile);
        IFProfileActivity screen = open();
        Spinner states = screen.findViewById(R.id.ifp_state);
        TestSupport.await(() -> "NC".equals(state(screen)));

        ((Spinner) screen.findViewById(R.id.ifp_country)).setSelection(1);
        TestSupport.await(() -> states.getAdapter().getCount() == 13);
        Thread.sleep(500);
        TestSupport.await(() -> true);
        // Canada has no NC, so the switch selects the operator's default state ON.
        assertEquals("ON", state(screen));
    }

    @Test
    public void statesThatFailToLoadLeaveTheScreenUsableAndSaveSendsNoState() throws Exception {
        Account.signedIn("5550125");
        // Only the first name and state fields are shown, with nothing required, and the states
        // are made to fail to load.
        Account.operator("countriesInLPNentryStateSelect", "ZZ");
        Account.operator("profileSettings", "{\"visible\":[\"firstname\",\"paddressstateabbreviation\"],\"required\":[]}");
        IFProfileActivity screen = open();
        TestSupport.await(() -> screen.findViewById(R.id.user_info_views).getVisibility() == View.VISIBLE);

        type(screen, R.id.first_name, "Grace");
        save(screen);
        TestSupport.await(screen::isFinishing);
        assertEquals("Grace", Account.server().getString("firstname"));
        // No state was loaded, so the save leaves the state empty on the server.
        assertEquals("", Account.server().getString("stateabbreviation"));
    }

    @Test
    public void operatorFieldRulesHideFieldsAndRefuseMissingOrBadValuesBeforeAnyCall() throws Exception {
        Account.signedIn("5550123");
        // Four fields are shown and two required; the address fields are not listed, so they are
        // hidden.
        Account.operator("profileSettings", "{\"visible\":[\"firstname\",\"lastname\",\"phonenumber\",\"emailaddress\"],"
                + "\"required\":[\"firstname\",\"emailaddress\"]}");
        IFProfileActivity screen = open();
        TestSupport.await(() -> screen.findViewById(R.id.user_info_views).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.user_address_fields).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.addr_info_header).getVisibility());
        EditText first = screen.findViewById(R.id.first_name);
        // The empty required first name is flagged as soon as the screen loads.
        assertEquals(StringUtil.getString(R.string.required), first.getError().toString());

        type(screen, R.id.ifp_email, "grace@example.com");
        save(screen);
        // The save is refused while the first name is empty, and the error stays on the field.
        assertEquals(StringUtil.getString(R.string.required), first.getError().toString());
        type(screen, R.id.first_name, "Grace");
        type(screen, R.id.ifp_email, "not-an-address");
        save(screen);
        // A malformed email is refused with a toast and the screen stays open; the server address
        // is still empty, so no call was made.
        assertEquals(StringUtil.getString(R.string.evw_invalid_format_title), Account.toast());
        assertFalse(screen.isFinishing());
        assertEquals("", Account.server().getString("emailaddress"));

        type(screen, R.id.ifp_email, "grace@example.com");
        save(screen);
        TestSupport.await(screen::isFinishing);
        assertEquals("Grace", Account.server().getString("firstname"));
        // With the address fields hidden, no country is sent.
        assertEquals("", Account.server().getString("country_abbreviation"));
    }
}
