/*
 * Drives the side menu of the app's default page through Robolectric, against the stub server that
 * TestSupport starts. defaultPage follows the landing page's forward to the default screen.
 * openMenu clicks the bottom bar's menu button and reads the row titles. tap and opened click a
 * row by its title and return the intent the row starts. The @Before method clears the static menu
 * item map and marks the terms and landing page as done, so each test starts as a returning user
 * whose menu is built afresh. The signed-in test signs up and buys tickets on the server before
 * the page opens.
 */
package com.branevia.mobile.frame;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFHelpActivity;
import com.branevia.mobile.activities.IFHistoryActivity;
import com.branevia.mobile.activities.IFOptionsActivity;
import com.branevia.mobile.activities.IFPrivacyActivity;
import com.branevia.mobile.activities.IFProfileActivity;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.IFSelectFareActivity;
import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.IFTransitPaymentMethodActivity;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItems;
import com.branevia.mobile.transit.eligibility.IFEligibilityActivity;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Parker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The side menu of the default page, for signed-out and signed-in users. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Robolectric's Application for the running test; ApplicationSettings reads and writes the
     * stored values through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void returningUser() {
        TestSupport.server();
        // itemMap is static, so without this clear a menu built by an earlier test in the same JVM
        // would carry over into this one.
        InfoFirstMenuItems.itemMap.clear(); // a new process
        // With both flags set, LandingPageActivity forwards straight to the default page, and
        // defaultPage relies on that forward.
        ApplicationSettings.setTermsAccepted(app, true);
        ApplicationSettings.setLandingPagePassed(app, true);
    }

    /** The default page as the app opens it after the landing page. */
    static <T extends IFActivity> ActivityController<T> defaultPage(Class<T> page) {
        // The launch intent from TestSupport drives the landing page, and the next activity it
        // starts is the default page.
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, TestSupport.launch()).setup().get();
        Intent intent = TestSupport.nextStarted(landing);
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // The page is built with the landing page's own intent, so any extras it set reach the
        // page; setup runs the page up to resumed and visible.
        ActivityController<T> screen = Robolectric.buildActivity(page, intent).setup();
        assertTrue(screen.get().isLandingPage());
        return screen;
    }

    /** Opens the menu with the bottom bar's button; the titles of its rows. */
    static List<String> openMenu(IFActivity page) {
        page.findViewById(R.id.info_first_bottom_bar_menu).performClick();
        // Advancing the main looper by 300 ms runs the work the click posted; isDeployed is only
        // checked after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(page.getMenu().isDeployed());
        // Headers are part of the item list, so the returned titles include them in adapter order.
        List<InfoFirstMenuItem> items = page.getMenu().getMenuItems();
        List<String> titles = new ArrayList<>();
        for (InfoFirstMenuItem item : items) titles.add(item.getTitle());
        return titles;
    }

    /** Taps the first row (not a header) with that title. */
    private static void tap(IFActivity page, String title) {
        List<InfoFirstMenuItem> items = page.getMenu().getMenuItems();
        int position = 0;
        while (items.get(position).getType() == InfoFirstMenuItem.ItemType.HEADER || !items.get(position).getTitle().equals(title)) position++;
        ListView list = page.findViewById(R.id.menuList);
        // A fresh row view from the adapter stands in for the clicked child, and the position
        // doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Intent opened(IFActivity page, String title) {
        tap(page, title);
        // nextStarted returns the intent the page started in answer to the tap.
        return TestSupport.nextStarted(page);
    }

    @Test
    public void signedInMenuOpensEachScreenAndSignsOut() throws Exception {
        // signUp leaves the parker signed in and returns the session key that the purchases below
        // use.
        String key = TestSupport.signUp("5550501", "1234");
        // The await below and the My Tickets counter both expect 2, the count of this first
        // purchase.
        TestSupport.buyTickets(key, "11", 2, false);
        TestSupport.buyTickets(key, "11", 1, true);
        ActivityController<IFTransitTicketManagerActivity> controller = defaultPage(IFTransitTicketManagerActivity.class);
        IFTransitTicketManagerActivity page = controller.get();
        // The page loads the tickets; the menu shows their counts when the page comes back.
        TestSupport.await(() -> Parker.getInactiveSessionCount() == 2);
        controller.pause().resume();
        // This order is the adapter order, and later lines read rows by position, so My Tickets is
        // row 4 and Buy Tickets is row 3.
        assertEquals(Arrays.asList("Transit", "New Ride", "Active Tickets", "Buy Tickets", "My Tickets", "Riding History", "Payment",
                "Profile", "Discount Programs", "Options", "Sign Out", "Help", "Terms and Conditions", "Privacy Policy",
                "Help", "Links", "Frequently asked questions", "Bike share"), openMenu(page));
        TextView user = page.findViewById(R.id.userName);
        TestSupport.await(() -> user.getText().length() > 0);
        // The header names the user as "User" followed by the stored parker id.
        assertEquals("User " + ApplicationSettings.getParkerId(app), user.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.menuSignInButton).getVisibility());
        ListView list = page.findViewById(R.id.menuList);
        View myTickets = list.getAdapter().getView(4, null, list);
        // Row 4, My Tickets, shows the two inactive tickets in its counter.
        assertEquals("2", ((TextView) myTickets.findViewById(R.id.menu_item_counter)).getText().toString());
        assertEquals(View.VISIBLE, myTickets.findViewById(R.id.menu_item_counter).getVisibility());
        // Row 3, Buy Tickets, keeps the counter's space in its layout but hides it.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.menu_item_counter).getVisibility());

        // rows and screens are parallel arrays: the tap on title i must start screen i, so both
        // arrays must change together and keep the same length.
        String[] rows = {"New Ride", "Active Tickets", "Buy Tickets", "Riding History", "Payment", "Profile", "Discount Programs",
                "Options", "Terms and Conditions", "Privacy Policy", "Help"};
        Class<?>[] screens = {IFRoutePlanner.class, IFTransitSessionActivity.class, IFSelectFareActivity.class, IFHistoryActivity.class,
                IFTransitPaymentMethodActivity.class, IFProfileActivity.class, IFEligibilityActivity.class,
                IFOptionsActivity.class, IFTermsActivity.class, IFPrivacyActivity.class, IFHelpActivity.class};
        for (int i = 0; i < rows.length; i++) {
            Intent screen = opened(page, rows[i]);
            // The row title is the failure message, so a failure names the row whose screen was
            // wrong.
            assertEquals(rows[i], screens[i].getName(), screen.getComponent().getClassName());
        }
        // Opening each of these screens leaves the default page running underneath.
        assertFalse(page.isFinishing());

        // Sign out: the parker's data goes, and the app starts again at the landing page.
        Intent restart = opened(page, "Sign Out");
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // The bit test checks for CLEAR_TASK whatever other flags the intent carries.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(page.isFinishing());
        assertNull(ApplicationSettings.getParkerId(app));
        assertNull(ApplicationSettings.getSessionKey(app));
        assertNull(ApplicationSettings.getUserPin(app));
        // The landing page flag is reset too, so the next start shows the landing page instead of
        // forwarding past it.
        assertFalse(ApplicationSettings.getLandingPagePassed(app));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, restart).setup().get();
        Intent landingIntent = TestSupport.nextStarted(splash);
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, landingIntent).setup().get();
        // The landing page is not finishing, which shows it stays up instead of forwarding as it
        // did while the flag was set.
        assertFalse(landing.isFinishing());
        // Signed out, the route planner is the default page again, with its menu.
        landing.findViewById(R.id.skipButton).performClick();
        Intent planner = TestSupport.nextStarted(landing);
        // Skipping leaves the user signed out, and the route planner still opens as the landing
        // target.
        assertTrue(Robolectric.buildActivity(IFRoutePlanner.class, planner).setup().get().isLandingPage());
    }

    @Test
    public void signedOutMenuOffersSignInAndTheOperatorsLinks() {
        // With no sign-up, the route planner is the default page, and the menu has nine rows and
        // none of the account rows.
        IFRoutePlanner page = defaultPage(IFRoutePlanner.class).get();
        assertEquals(Arrays.asList("Transit", "New Ride", "Help", "Terms and Conditions", "Privacy Policy", "Help",
                "Links", "Frequently asked questions", "Bike share"), openMenu(page));

        Intent web = opened(page, "Frequently asked questions");
        // The FAQ row opens as a plain VIEW intent on the operator's page on the stub server.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://localhost:18089/pages/faq", web.getDataString());
        // An app link opens the app where it is installed, else its store page.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.bikeshare",
                opened(page, "Bike share").getDataString());
        // Registering an activity with a MAIN/LAUNCHER filter in the shadow package manager makes
        // the linked app look installed, so the same row then yields an intent for that component
        // instead of the store page.
        ComponentName bikes = new ComponentName("com.example.bikeshare", "com.example.bikeshare.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(bikes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(bikes, launcher);
        assertEquals(bikes, opened(page, "Bike share").getComponent());

        // The screen on show only closes the menu.
        tap(page, "New Ride");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(page.getMenu().isDeployed());
        // No activity was started by the tap.
        assertNull(shadowOf(page).getNextStartedActivity());

        // The header's sign-in button brings up the sign-in panels on the page.
        Button signIn = page.findViewById(R.id.menuSignInButton);
        assertEquals("Sign In", signIn.getText().toString());
        signIn.performClick();
        // Idling the main looper runs the posted transaction, so isAdded reports the added state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.getLf().isAdded());
    }
}
