/*
 * Drives the cart screen through Robolectric, with Cart's static state seeded before any screen is
 * built. In the first test, a card-list screen reads Cart's count into its title-bar badge, and
 * the intent it starts from the cart icon is handed unchanged to a new cart activity. The
 * assertions then follow Cart's count, the list adapter and the badge as rows are removed one at a
 * time. The second test checks Cart.shouldTryPurchase against billed tickets that a direct
 * purchase call has already bought. Both tests begin with Buying.signedIn.
 */
package com.branevia.mobile.buy;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFCardListActivity;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /** The title bar's badge counts the cart and opens it; the cart prices its rows, removes tickets, and says when it is empty. */
    @Test
    public void badgeCountsTheCartWhichListsPricesAndRemovesTicketsUntilEmpty() throws Exception {
        Buying.signedIn();
        Cart.setCartContents("[{\"id\":\"11\",\"number\":2},{\"id\":\"21\",\"number\":1}]");
        // The count is set on its own, apart from the contents; 3 matches the quantities 2 + 1 in
        // the JSON, and the badge below shows this stored count.
        Cart.setCartCount(3);
        IFCardListActivity other = Robolectric.buildActivity(IFCardListActivity.class).setup().get();
        assertEquals("3", TestSupport.text(other, R.id.info_first_titleBar_right_icon_badge));
        other.findViewById(R.id.info_first_titleBar_right_icon).performClick();
        // The intent the click started is passed to the cart as it is, so the cart receives the
        // fromTitleBar extra the icon set.
        Intent open = TestSupport.nextStarted(other);
        assertTrue(open.getBooleanExtra("fromTitleBar", false));

        IFTransitCartActivity cart = Robolectric.buildActivity(IFTransitCartActivity.class, open).setup().get();
        View screen = cart.getWindow().getDecorView();
        // The total is polled rather than read at once, so the row assertions below run only after
        // the screen has filled the list.
        TestSupport.await(() -> TestSupport.find(screen, "$7.70") != null);     // 2 x 2.10 + 3.50
        ListView list = cart.findViewById(R.id.if_cart_list);
        assertEquals("Qty 2: $4.20", TestSupport.text(TestSupport.row(list, 0), R.id.transit_ticketMeta));
        assertEquals("Qty 1: $3.50", TestSupport.text(TestSupport.row(list, 1), R.id.transit_ticketMeta));

        // Removing row 1 (id 21, one ticket at $3.50) leaves two tickets at $4.20. The wait needs
        // "Total" still shown and the old $7.70 gone, so it ends on the repriced cart rather than
        // an emptied screen.
        TestSupport.row(list, 1).findViewById(R.id.transit_removeTicket).performClick();
        TestSupport.await(() -> TestSupport.find(screen, "Total") != null && TestSupport.find(screen, "$7.70") == null);
        assertEquals(2, Cart.getCartCount());
        assertEquals("2", TestSupport.text(cart, R.id.info_first_titleBar_right_icon_badge));
        assertEquals(1, list.getAdapter().getCount());

        // Removing the last row brings the count to 0: the empty message shows, the badge hides
        // and the bottom bar button stops taking clicks.
        TestSupport.row(list, 0).findViewById(R.id.transit_removeTicket).performClick();
        assertTrue(Buying.shown(cart, R.id.transit_cart_empty));
        assertEquals("Your cart is empty.", TestSupport.text(cart, R.id.transit_cart_empty));
        assertEquals(0, Cart.getCartCount());
        assertFalse(Buying.shown(cart, R.id.info_first_titleBar_right_icon_badge));
        assertFalse(cart.getBottomBarButton().isClickable());
    }

    /** Once the first attempt has produced the tickets, no retry of the same purchase buys them again. */
    @Test
    public void aPurchaseThatProducedTicketsIsNotBoughtAgainOnAnyRetry() throws Exception {
        Buying.signedIn();
        // Billed tickets 11 × 1 are stored, and the first check allows a purchase. buyTickets then
        // buys the same tickets directly with the session key, so both later checks refuse,
        // covering a retry after a retry.
        Cart.setBilledTickets("[{\"id\":\"11\",\"number\":1}]");
        assertTrue(Cart.shouldTryPurchase());
        TestSupport.buyTickets(ApplicationSettings.getSessionKey(RuntimeEnvironment.getApplication()), "11", 1, false);
        assertFalse(Cart.shouldTryPurchase());
        assertFalse(Cart.shouldTryPurchase());
    }
}
