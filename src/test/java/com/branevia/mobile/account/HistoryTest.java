/*
 * Robolectric tests of the riding history screen: paging, filtering, expanding rows, the back key
 * and emailed receipts. record stores history entries directly on the stub server, and each test
 * then opens the screen from the side menu. list waits until the adapter holds an exact row count
 * and the screen's private isLoading flag is clear. scrollToEnd drives the list's scroll listener
 * by hand, because nothing is drawn or scrolled under the test runner. Entries come back newest
 * first, so with twelve records "Fare 12" is row 0.
 */
package com.branevia.mobile.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFHistoryActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.models.ParkerHistory;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.stubserver.AccountScreensFunctions;
import com.branevia.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.branevia.mobile.TestSupport.row;
import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** A ride (or, with a zone, a parking record) in the server's history of the parker. */
    private static String record(String parker, String fare, String zone) throws Exception {
        // Without a zone the record is a transit ride in "Zone A"; with a zone it is a parking
        // record there. The 250-cent ticket fee is what the row shows as "$2.50". The value
        // returned is the one the receipt email starts with.
        return AccountScreensFunctions.record(parker, new JSONObject("{farename:'" + fare + "',zonename:'" + (zone == null ? "Zone A" : zone)
                + "',record_type:" + (zone == null ? "transit" : "parking") + ",ticket_fee_in_cents:250,formatted_totalfeeincents:'$6.00',"
                + "historydetailitems:[{namelabel:Fare,namevalue:'" + fare + "'}],historysubitems:[{name:Tickets,items:[{namelabel:Adult,namevalue:1}]}]}").toString());
    }

    private static IFHistoryActivity open() {
        return Account.fromMenu(R.string.info_first_side_menu_riding_history, IFHistoryActivity.class);
    }

    private static ListView list(IFHistoryActivity screen, int rows) {
        ListView list = screen.findViewById(R.id.if_history_list);
        // The count alone can match while a page is still loading, so the flag is checked too
        // before the test acts on the list.
        TestSupport.await(() -> list.getAdapter().getCount() == rows && !loading(screen));
        return list;
    }

    private static boolean loading(IFHistoryActivity screen) throws Exception {
        // isLoading is private, so it is read by reflection.
        Field f = IFHistoryActivity.class.getDeclaredField("isLoading");
        f.setAccessible(true);
        return f.getBoolean(screen);
    }

    /** The parker scrolls to the end of the list. */
    private static void scrollToEnd(ListView list) {
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // Reports rows 5 to 9 in view out of the adapter's total, which for ten rows is the last
        // row; the idle state change that follows is what the screen reacts to.
        scroll.onScroll(list, 5, 5, list.getAdapter().getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    private static ParkerHistory item(ListView list, int position) {
        return (ParkerHistory) list.getAdapter().getItem(position);
    }

    @Test
    public void pagesOfTenNewestFirstUntilAShortPage() throws Exception {
        String parker = Account.signedIn("5550111");
        // Twelve records make a full first page of ten and a second page of two.
        for (int i = 1; i <= 12; i++) record(parker, "Fare " + i, null);
        IFHistoryActivity screen = open();

        ListView list = list(screen, 10);
        assertEquals("Fare 12", item(list, 0).getFareName());
        assertEquals("$2.50", text(row(list, 0), R.id.if_history_price));
        // The hint shows while a full page suggests more to come.
        assertEquals(StringUtil.getString(R.string.info_first_history_scroll_hint), text(screen, R.id.loadingStatus));

        scrollToEnd(list);
        // The short second page of two ends paging and switches the status to "loaded all".
        list(screen, 12);
        assertEquals("Fare 1", item(list, 11).getFareName());
        assertEquals(StringUtil.getString(R.string.info_first_history_loaded_all), text(screen, R.id.loadingStatus));
    }

    @Test
    public void aSecondScrollWhileAPageLoadsFetchesNothing() throws Exception {
        String parker = Account.signedIn("5550117");
        for (int i = 1; i <= 25; i++) record(parker, "Fare " + i, null);
        IFHistoryActivity screen = open();
        ListView list = list(screen, 10);

        scrollToEnd(list);
        scrollToEnd(list);
        // Two end-of-list scrolls in a row fetch one page, not two: 20 rows rather than 30. Of 25
        // records, page one is Fare 25 to 16 and page two is Fare 15 to 6.
        list(screen, 20);
        assertEquals("Fare 15", item(list, 10).getFareName());
        assertEquals("Fare 6", item(list, 19).getFareName());
    }

    @Test
    public void aFailedPageIsFetchedAgainOnTheNextScroll() throws Exception {
        String parker = Account.signedIn("5550116");
        for (int i = 1; i <= 12; i++) record(parker, "Fare " + i, null);
        IFHistoryActivity screen = open();
        ListView list = list(screen, 10);

        StubServer.stop();
        try {
            scrollToEnd(list);
            // With the server stopped, the page fails and an error dialogue opens; its button
            // closes it and the list keeps its ten rows.
            TestSupport.await(() -> Account.inDialogue(screen, Button.class)).performClick();
            list(screen, 10);
        } finally {
            // Restarted in finally so a failed assertion doesn't leave the server down.
            StubServer.start();
        }
        // The page that failed is asked for again on this scroll and brings rows 11 and 12.
        scrollToEnd(list);
        list(screen, 12);
        assertEquals("Fare 1", item(list, 11).getFareName());
    }

    @Test
    public void pagingEndsOnAnEmptyPageAndNoHistoryShowsTheNotice() throws Exception {
        String parker = Account.signedIn("5550112");
        IFHistoryActivity empty = open();
        TestSupport.await(() -> empty.findViewById(R.id.no_parker_history).getVisibility() == View.VISIBLE);
        // With no history at all, the notice replaces the list.
        assertEquals(View.GONE, empty.findViewById(R.id.if_history_list).getVisibility());

        // Exactly ten records fill the first page, so it takes a second, empty page to end paging;
        // the count stays 10.
        for (int i = 1; i <= 10; i++) record(parker, "Fare " + i, null);
        IFHistoryActivity screen = open();
        ListView list = list(screen, 10);
        scrollToEnd(list);
        TestSupport.await(() -> StringUtil.getString(R.string.info_first_history_loaded_all)
                .equals(text(screen, R.id.loadingStatus)));
        assertEquals(10, list.getAdapter().getCount());
    }

    @Test
    public void rowExpandsFilterMatchesAndBackCollapsesTheFilteredRow() throws Exception {
        String parker = Account.signedIn("5550113");
        record(parker, "Airport Express", null);
        record(parker, "Local Bus", null);
        record(parker, "Day Pass", "Garage 4");
        IFHistoryActivity screen = open();
        ListView list = list(screen, 3);

        // Newest first, the rows are Day Pass (parking), Local Bus, Airport Express; row 1 is
        // Local Bus.
        list.performItemClick(row(list, 1), 1, 1);
        View expanded = row(list, 1);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.if_expansion).getVisibility());
        ViewGroup labels = expanded.findViewById(R.id.if_history_item_labels);
        // The second label child holds "Adult", taken from the record's ticket subitems.
        assertEquals("Adult", ((TextView) labels.getChildAt(1)).getText().toString());
        // A parking row hides the zone name; the transit row drawn in its recycled view shows it again.
        View recycled = row(list, 0);
        assertEquals(View.GONE, recycled.findViewById(R.id.if_history_item_name).getVisibility());
        // Redraws position 1 into row 0's view through the adapter to check that reuse restores
        // the name.
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, recycled, list).findViewById(R.id.if_history_item_name).getVisibility());

        ((EditText) screen.findViewById(R.id.filter)).setText("airport");
        assertEquals(1, list.getAdapter().getCount());
        ParkerHistory airport = item(list, 0);
        assertEquals("Airport Express", airport.getFareName());
        list.performItemClick(row(list, 0), 0, 0);
        assertTrue(airport.isExpanded());

        // The first back press collapses the expanded row instead of leaving; only the second
        // finishes the screen.
        screen.onBackPressed();
        assertFalse(airport.isExpanded());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emailsTransitAndParkingReceiptsAskingForAnAddressFirst() throws Exception {
        String parker = Account.signedIn("5550114");
        String ride = record(parker, "Local Bus", null);
        record(parker, "Day Pass", "Garage 4");
        IFHistoryActivity screen = open();
        ListView list = list(screen, 2);

        // Row 1 is the Local Bus ride, under the newer Day Pass.
        list.performItemClick(row(list, 1), 1, 1);
        row(list, 1).findViewById(R.id.if_email_receipt_button).performClick();
        // With no address on file, the receipt button first opens a dialogue asking for one.
        Account.inDialogue(screen, EditText.class).setText("rider@example.com");
        Account.inDialogue(screen, Button.class).performClick();
        assertEquals("Receipt sent to rider@example.com by Branevia Transit.", Account.toast());
        // The stub server keeps the last message sent to each address.
        assertTrue(StubServer.lastMessage("rider@example.com").startsWith("Receipt " + ride + ": "));
        assertTrue(StubServer.lastMessage("rider@example.com").contains("Local Bus"));

        list.performItemClick(row(list, 0), 0, 0);
        // This time no address is asked for; the parking receipt goes to the address just given,
        // and arrives later, so the test waits for it.
        row(list, 0).findViewById(R.id.if_email_receipt_button).performClick();
        TestSupport.await(() -> StubServer.lastMessage("rider@example.com").contains("Garage 4"));
    }

    @Test
    public void receiptWithoutAValidAddressOnFileIsRefused() throws Exception {
        String parker = Account.signedIn("5550115");
        record(parker, "Local Bus", null);
        // The app believes an address is on file; the server has none for this parker.
        ApplicationSettings.setHasEmailAddress(Account.app(), true);
        IFHistoryActivity screen = open();
        ListView list = list(screen, 1);

        list.performItemClick(row(list, 0), 0, 0);
        row(list, 0).findViewById(R.id.if_email_receipt_button).performClick();
        // The app sends the request, and the server's refusal comes back as the invalid address
        // toast.
        assertEquals(StringUtil.getString(R.string.ph_email_error_invalid), Account.toast());
    }
}
