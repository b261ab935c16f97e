/*
 * Drives the fare-selection screen that buy-now opens. choose sets the fare, ticket and quantity
 * spinners in that order and, after each choice, waits for the next spinner's adapter, because
 * each spinner's items depend on the choice before it. The bottom button starts the cart screen
 * and writes Cart's JSON contents and count, so a second choice adds to the first. The second test
 * destroys the screen before its delayed fare hint can show.
 */
package com.branevia.mobile.buy;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFSelectFareActivity;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectFareTest {

    /** Picks a fare, a ticket and a quantity as the buy-now button opens the screen; a pack fare adds its tickets. */
    @Test
    public void selectsFareTicketAndQuantityAndAddsThemToTheCart() throws Exception {
        Buying.signedIn();
        // The intent has no extras, as buy-now opens the screen; the cart intent it starts later
        // carries fromMap false.
        Intent buyNow = new Intent(RuntimeEnvironment.getApplication(), IFSelectFareActivity.class);
        IFSelectFareActivity screen = Robolectric.buildActivity(IFSelectFareActivity.class, buyNow).setup().get();
        Spinner fares = screen.findViewById(R.id.fareSpinner);
        TestSupport.await(() -> fares.getAdapter() != null && screen.getBottomBarButton().isClickable());
        assertEquals(4, fares.getAdapter().getCount());

        // Quantity positions begin at one ticket, so index 1 gives 2 and the contents become id 11
        // with number 2.
        choose(screen, 0, 0, 1);                                  // Local Bus, Adult One Ride, 2
        screen.getBottomBarButton().performClick();
        Intent cart = TestSupport.nextStarted(screen);
        assertEquals(IFTransitCartActivity.class.getName(), cart.getComponent().getClassName());
        assertFalse(cart.getBooleanExtra("fromMap", true));
        assertEquals("[{\"id\":\"11\",\"number\":2}]", Cart.getCartContents());

        // The pack is added as a second entry, id 31, where one pack counts as number 10. The
        // count of 12 is those 10 plus the earlier 2.
        choose(screen, 2, 0, 0);                                  // 10-Ride Pack, one pack = 10 tickets
        screen.getBottomBarButton().performClick();
        TestSupport.nextStarted(screen);
        JSONArray contents = new JSONArray(Cart.getCartContents());
        assertEquals("31", contents.getJSONObject(1).getString("id"));
        assertEquals(10, contents.getJSONObject(1).getInt("number"));
        assertEquals(12, Cart.getCartCount());
    }

    /** On first run the fare hint comes 450 ms after the fares; a rider who has left by then gets it next time. */
    @Test
    public void leavingBeforeTheFareHintShowsIsNoCrash() throws Exception {
        Buying.signedIn();
        ActivityController<IFSelectFareActivity> controller = Robolectric.buildActivity(IFSelectFareActivity.class).setup();
        IFSelectFareActivity screen = controller.get();
        TestSupport.await(() -> screen.getBottomBarButton().isClickable());
        controller.pause().stop().destroy();
        // Idling 500 ms passes the 450 ms delay, so the pending hint runs after destroy. The shown
        // flag stays false, which leaves the hint due on the next visit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(ApplicationSettings.getFareHintShown(RuntimeEnvironment.getApplication()));
    }

    private static void choose(IFSelectFareActivity screen, int fare, int ticket, int quantity) {
        Spinner fares = screen.findViewById(R.id.fareSpinner);
        Spinner tickets = screen.findViewById(R.id.ticketSpinner);
        Spinner quantities = screen.findViewById(R.id.quantitySpinner);
        fares.setSelection(fare);
        // Waits until the ticket adapter belongs to the newly chosen fare, comparing its first
        // item by identity with the fare's first ticket, so an adapter left over from the previous
        // fare is not used.
        TestSupport.await(() -> tickets.getAdapter() != null && tickets.getAdapter().getItem(0)
                == ((com.branevia.mobile.models.Fare) fares.getSelectedItem()).getTickets()[0]);
        tickets.setSelection(ticket);
        TestSupport.await(() -> quantities.getAdapter() != null);
        quantities.setSelection(quantity);
        // The selection is confirmed before returning, so the caller's button click sees the
        // chosen quantity.
        TestSupport.await(() -> quantities.getSelectedItemPosition() == quantity);
    }
}
