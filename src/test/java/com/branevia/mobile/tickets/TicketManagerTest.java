/*
 * Checks the ticket wallet screen against the stub server with a freshly signed-up parker. It
 * covers how unused and started tickets are grouped with counts, and how overlapping reloads still
 * list each ticket once. It also covers using chosen tickets after a restriction notice and a
 * confirmation, opening a started ticket with its time left and a readable QR code, and the notice
 * after a purchase. The helpers buy tickets in every state, tap list rows, read the countdown from
 * the active-ticket screen and wait for the wallet's threads to finish.
 */
package com.branevia.mobile.tickets;

import static com.branevia.mobile.TestSupport.row;
import static com.branevia.mobile.TestSupport.text;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.fragments.TicketFragment;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItems;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Parker;
import com.branevia.stubserver.TicketFunctions;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TicketManagerTest {

    /**
     * Session key from signUp, used for every purchase.
     */
    private String key;

    @Before
    public void signedIn() throws Exception {
        TestSupport.server();
        key = TestSupport.signUp("7045550142", "2468");
    }

    /** Two unused adult rides, one adult ride in use, one reduced ride used up. */
    private void ticketsOfEveryState() throws Exception {
        // The type 12 ride is bought in use, and then time is passed for this parker so that it
        // expires before the type 11 rides are bought.
        TestSupport.buyTickets(key, "12", 1, true);
        TicketFunctions.passTime(ApplicationSettings.getParkerId(RuntimeEnvironment.getApplication()), "5400");
        TestSupport.buyTickets(key, "11", 1, true);
        TestSupport.buyTickets(key, "11", 2, false);
    }

    private static void tap(ListView list, int position) {
        // The row's view is passed with its position, which also serves as the item id.
        list.performItemClick(row(list, position), position, position);
    }

    /** The text counting down on the active-ticket screen's first page, once it shows. */
    private static String timeLeft(Intent opened) {
        final IFTransitSessionActivity screen = Robolectric.buildActivity(IFTransitSessionActivity.class, opened).setup().get();
        return TestSupport.await(() -> {
            // Each page tags its countdown view with TEXTVIEW_EXPIRE plus the page index; 0 is the
            // first page.
            TextView expire = screen.findViewById(R.id.ts_pager).findViewWithTag(TicketFragment.TEXTVIEW_EXPIRE + 0);
            // Returns null while the view is missing or blank, so await keeps polling until the
            // countdown is set.
            return expire == null || expire.getText().toString().trim().isEmpty() ? null : expire.getText().toString();
        });
    }

    /** Waits, without running the main looper, until no thread runs the ticket screen's code. */
    private static void loaded() throws InterruptedException {
        // Matches by name prefix, so inner classes of the wallet activity count too. Because the
        // main looper is not run, results the threads post stay queued.
        while (Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(IFTransitTicketManagerActivity.class.getName())))) {
            Thread.sleep(10);
        }
    }

    /** Resumed twice before the first reload reaches the screen, it lists the tickets once. */
    @Test
    public void reloadsThatOverlapListTheTickets() throws Exception {
        // One purchase of two type 11 rides gives a single unused row.
        TestSupport.buyTickets(key, "11", 2, false);
        IFTransitTicketManagerActivity screen = Robolectric.buildActivity(IFTransitTicketManagerActivity.class).setup().get();
        final ListView unused = screen.findViewById(R.id.inActiveTicketList);
        TestSupport.await(() -> unused.getAdapter().getCount() == 1);
        // Each extra resume starts a reload. Since the looper is not run, both reloads finish
        // before either result reaches the list.
        screen.onResume();
        loaded();
        screen.onResume();
        loaded();
        TestSupport.await(() -> screen.findViewById(R.id.inActiveWrap).getVisibility() == View.VISIBLE);
        // Once the section shows, the list must still have one row, not one per reload.
        assertEquals(1, unused.getAdapter().getCount());
    }

    @Test
    public void listsUnusedAndActiveOrExpiredTicketsByTicketWithCounts() throws Exception {
        ticketsOfEveryState();
        IFTransitTicketManagerActivity screen = Robolectric.buildActivity(IFTransitTicketManagerActivity.class).setup().get();
        final ListView unused = screen.findViewById(R.id.inActiveTicketList);
        ListView started = screen.findViewById(R.id.activeTicketList);
        // The two unused type 11 rides share one row. Started rides form a row per type, with the
        // expired type 12 first.
        TestSupport.await(() -> unused.getAdapter().getCount() == 1);

        assertEquals("Adult One Ride", text(row(unused, 0), R.id.ticketType));
        assertEquals("2 available", text(row(unused, 0), R.id.ticketAvailable));
        assertEquals(2, started.getAdapter().getCount());
        assertEquals("0 available, 1 expired", text(row(started, 0), R.id.ticketAvailable));
        assertEquals("1 available", text(row(started, 1), R.id.ticketAvailable));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.activeWrap).getVisibility());
        // the menu badge shows the unused count
        assertEquals(2, Parker.getInactiveSessionCount());
    }

    @Test
    public void usesSelectedTicketsAfterRestrictionAndConfirmationThenShowsTimeLeft() throws Exception {
        TestSupport.buyTickets(key, "11", 2, false);
        // A second type makes the selection span two rows.
        TestSupport.buyTickets(key, "41", 1, false);
        IFTransitTicketManagerActivity screen = Robolectric.buildActivity(IFTransitTicketManagerActivity.class).setup().get();
        final ListView unused = screen.findViewById(R.id.inActiveTicketList);
        TestSupport.await(() -> unused.getAdapter().getCount() == 2);
        // Reloading the menu items fills the ticket manager badge that is checked later.
        InfoFirstMenuItems.reloadItems(screen);

        tap(unused, 0);
        tap(unused, 1);
        // The label counts selected rows, not tickets.
        assertEquals("Use Now (2)", screen.getBottomBarButton().getText().toString());
        screen.getBottomBarButton().performClick();
        // the stadium shuttle is not usable now: refused first, then the rest is confirmed
        assertEquals(screen.getString(R.string.transit_tickets_not_allowed_message), text(screen.getWindow().getDecorView(), R.id.preMsg));
        screen.findViewById(R.id.okButton).performClick();
        // After OK on the refusal, the remaining choice is confirmed in a second dialog that uses
        // the same views.
        assertEquals(screen.getString(R.string.info_first_ticket_wallet_confirm_msg), text(screen.getWindow().getDecorView(), R.id.preMsg));
        screen.findViewById(R.id.okButton).performClick();

        Intent opened = TestSupport.nextStarted(screen);
        assertEquals(IFTransitSessionActivity.class.getName(), opened.getComponent().getClassName());
        // one of the three unused tickets was used: the badge drops by one, not by the two chosen
        assertEquals(2, InfoFirstMenuItems.itemMap.get("ticketManager").getCount());
        String left = timeLeft(opened);
        // Only the prefix of the fresh countdown is compared, since the rest keeps changing.
        assertEquals(left, true, left.startsWith("Expires in 0d 1h 29m"));
    }

    @Test
    public void opensAStartedTicketFromTheListAnExpiredOneAsExpired() throws Exception {
        ticketsOfEveryState();
        final IFTransitTicketManagerActivity screen = Robolectric.buildActivity(IFTransitTicketManagerActivity.class).setup().get();
        final ListView started = screen.findViewById(R.id.activeTicketList);
        TestSupport.await(() -> started.getAdapter().getCount() == 2);

        tap(started, 1);
        Intent active = TestSupport.nextStarted(screen);
        // Row 1 is the ride in use, and its type is passed as the id extra.
        assertEquals("11", active.getStringExtra("id"));
        assertEquals(true, timeLeft(active).startsWith("Expires in 0d 1h 29m"));
        // tapping the ticket shows its QR code, which reads back as the ticket's QR content
        final IFTransitSessionActivity ticket = Robolectric.buildActivity(IFTransitSessionActivity.class, active).setup().get();
        // Waits for the pager's details view, then taps it to show the code.
        TestSupport.<View>await(() -> ticket.findViewById(R.id.ts_pager).findViewById(R.id.ticket_details_wrap)).performClick();
        Bitmap qr = ((BitmapDrawable) ((ImageView) ticket.findViewById(R.id.ts_qr)).getDrawable()).getBitmap();
        // Copies the bitmap into packed ARGB ints, the form that RGBLuminanceSource reads.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // PURE_BARCODE tells the reader the image holds only the code, which fits a generated
        // bitmap.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertEquals(true, read.startsWith("TKT|"));
        tap(started, 0);
        // Row 0 is the expired type 12 ride, whose screen shows Expired in place of a countdown.
        assertEquals("Expired", timeLeft(TestSupport.nextStarted(screen)));
    }

    @Test
    public void arrivingFromAPurchaseShowsThePurchaseNotice() {
        // Passes the extras a purchase would: the transaction id and the ticket count.
        Intent bought = new Intent(RuntimeEnvironment.getApplication(), IFTransitTicketManagerActivity.class)
                .putExtra("id", "1077").putExtra("numberoftickets", 3);
        Robolectric.buildActivity(IFTransitTicketManagerActivity.class, bought).setup();
        // The notice is a custom toast view, so its text is read from the toast_message field.
        TextView notice = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals("3 ticket(s) bought. Transaction 1077", notice.getText().toString());
    }
}
