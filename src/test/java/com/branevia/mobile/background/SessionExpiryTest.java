/*
 * Checks what happens when the active ticket ends while the ticket manager is open. The test
 * starts a ticket, moves it to within seconds of its end on the stub server and loads the parker's
 * sessions, which arms an alarm for Parker.InvalidateParker. With the screen open it confirms one
 * active session and an "Active Tickets" menu entry. It then waits until the ticket has ended,
 * fires the alarm and expects no active sessions and no such menu entry.
 */
package com.branevia.mobile.background;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.LandingPage;
import com.branevia.mobile.utils.Parker;
import com.branevia.stubserver.TicketFunctions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    /**
     * Walks the menu adapter and compares each item's title exactly. Every item is cast to
     * InfoFirstMenuItem, so the adapter must hold only that type.
     */
    private static boolean menuOffers(IFTransitTicketManagerActivity screen, String title) {
        ListAdapter items = ((ListView) screen.findViewById(R.id.menuList)).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((InfoFirstMenuItem) items.getItem(i)).getTitle())) return true;
        }
        return false;
    }

    @Test
    public void whenTheActiveTicketEndsTheCacheIsRefreshedAndTheScreenMenuReloads() throws Exception {
        TestSupport.server();
        String key = TestSupport.signUp("7045550155", "5656");
        TestSupport.buyTickets(key, "11", 1, true);
        LandingPage.setDefault(LandingPage.Page.TICKET_MANAGER);
        // The default landing page is set and then reset, so the app starts on the ticket manager
        // rather than a cached page.
        TransitApplication.resetLandingPage();
        // under three seconds left when the parker's tickets are loaded
        TicketFunctions.passTime(ApplicationSettings.getParkerId(RuntimeEnvironment.getApplication()), "5397");
        // The sessions are loaded before the screen opens, so the expiry alarm is armed from the
        // ticket as it now stands.
        Parker.getSessions();
        IFTransitTicketManagerActivity screen = Robolectric.buildActivity(IFTransitTicketManagerActivity.class).setup().get();
        // Idling lets the screen finish loading its menu before it is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Parker.getActiveSessionCount());
        assertTrue(menuOffers(screen, "Active Tickets"));

        // armed for the ticket's end
        ShadowAlarmManager.ScheduledAlarm expiry = ReminderTest.alarmFor(Parker.InvalidateParker.class);
        // The alarm must be due less than 3000 ms from now.
        assertTrue(expiry.triggerAtTime - SystemClock.elapsedRealtime() < 3000);
        // Firing the alarm does not wait for its trigger time, so the test sleeps 2100 ms to let
        // the ticket run out first.
        Thread.sleep(2100);
        ReminderTest.fire(expiry);
        assertEquals(0, Parker.getActiveSessionCount());
        assertFalse(menuOffers(screen, "Active Tickets"));
    }
}
