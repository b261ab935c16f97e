/*
 * Runs two purchases end to end through the server API and the screens. cartPaidBy opens the cart
 * with the given contents, taps the payment-mode row, and answers the payment screen it starts for
 * a result with billing type 1 and a PaymentCard, as the payment screens would; it then waits for
 * the card's label and a clickable buy button. The first test buys, reads the charge back through
 * API.getHistory and follows the bottom button into the ticket manager. The second sends the
 * purchase request directly, so the screen's own attempt finds the tickets already made. Parker's
 * session list is checked in both.
 */
package com.branevia.mobile.buy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * A route with one leg whose duration value is 1500. It is given to the cart, so the bought
     * ticket carries a route, which getRoute checks at the end.
     */
    private static final String ROUTE = "{\"legs\":[{\"duration\":{\"value\":1500}}]}";

    /** Two tickets for a route, paid by card: the server charges the card and the ticket manager has them. */
    @Test
    public void buysTwoTicketsForARouteWithACardAndFindsThemInTheTicketManager() throws Exception {
        Buying.signedIn();
        // The card ends in 4444, which the history must show as cardtail; two id-11 tickets at
        // $2.10 each give the 420-cent fee.
        IFTransitCartActivity cart = cartPaidBy(Buying.addCard("5555555555554444"), "[{\"id\":\"11\",\"number\":2}]", 2, ROUTE);
        PaymentMethodTest.buy(cart);
        // The order number is taken from the success screen by stripping its label, so it can be
        // matched against the ticket manager's intent and the stored session.
        String order = TestSupport.text(cart, R.id.if_order_no).replace("Order number: ", "");
        assertEquals(0, Cart.getCartCount());

        Context c = RuntimeEnvironment.getApplication();
        // The first entry of the history's data array is taken as this purchase.
        JSONObject charged = API.getHistory(0, 5, 10, ApplicationSettings.getParkerId(c), ApplicationSettings.getSessionKey(c), true)
                .response.getJSONArray("data").getJSONObject(0);
        assertEquals("4444", charged.getString("cardtail"));
        assertEquals(420, charged.getInt("ticket_fee_in_cents"));
        assertEquals("Local Bus", charged.getString("zonename")); // the history row's title

        // After a successful purchase the same bottom button opens My Tickets instead of buying.
        cart.getBottomBarButton().performClick();                      // "Go to My Tickets"
        Intent manager = TestSupport.nextStarted(cart);
        assertEquals(IFTransitTicketManagerActivity.class.getName(), manager.getComponent().getClassName());
        assertEquals(order, manager.getStringExtra("id"));
        assertEquals(2, manager.getIntExtra("numberoftickets", 0));
        IFTransitTicketManagerActivity tickets = Robolectric.buildActivity(IFTransitTicketManagerActivity.class, manager).setup().get();
        ListView waiting = tickets.findViewById(R.id.inActiveTicketList);
        // The inactive list shows one entry, although the order holds two tickets. Parker holds
        // two sessions, and index 1 is the one this order made.
        TestSupport.await(() -> waiting.getAdapter().getCount() == 1);
        TransitSession[] sessions = Parker.getSessions();
        assertEquals(2, sessions.length);
        assertEquals(TransitSession.Status.INACTIVE, sessions[1].getStatus());
        assertEquals(order, sessions[1].getTicketPurchaseId());
        assertEquals("11", sessions[1].getTickets()[0].getId());
        assertNotNull(sessions[1].getTickets()[0].getRoute());
    }

    /** An earlier try whose answer was lost made the tickets: the retry opens the ticket manager and buys nothing. */
    @Test
    public void aRetryDoesNotBuyTheSameTicketsTwice() throws Exception {
        Buying.signedIn();
        PaymentCard card = Buying.addCard("4111111111111111");
        IFTransitCartActivity cart = cartPaidBy(card, "[{\"id\":\"12\",\"number\":1}]", 1, null);

        // This first call records the attempt against the billed tickets. The same request, with
        // billing type 1 and the card id, is then sent directly and answered 200, as if the app's
        // own request had reached the server and the answer had been lost.
        Cart.shouldTryPurchase();                                       // the first try, as the screen makes it...
        HashMap<String, String> lost = new HashMap<>();                 // ...whose request reached the server
        lost.put("billedtickets", Cart.getBilledTickets());
        lost.put("billingtype_id", "1");
        lost.put("cardid", card.getId());
        assertEquals(200, API.callApiFunction("transit/purchasetickets", lost,
                ApplicationSettings.getSessionKey(cart)).response.getInt("status"));

        // The screen's buy now finds tickets already made for these billed tickets and opens the
        // ticket manager instead of buying again.
        cart.getBottomBarButton().performClick();
        TestSupport.click(cart, "Yes, Buy");
        Intent manager = TestSupport.nextStarted(cart);
        assertEquals(IFTransitTicketManagerActivity.class.getName(), manager.getComponent().getClassName());
        // Session info is invalidated before the count; a single session means only the purchase
        // sent directly exists.
        Parker.invalidateSessionInfo();
        assertEquals(1, Parker.getSessions().length);
    }

    /** The cart opened as fare selection opens it, the card chosen as the payment screens hand it back. */
    private static IFTransitCartActivity cartPaidBy(PaymentCard card, String contents, int count, String route) {
        IFTransitCartActivity cart = Buying.cart(contents, count, route);
        cart.findViewById(R.id.info_first_cart_payment_mode).performClick();
        // The payment screen is started for a result; its captured intent is answered with
        // RESULT_OK, billing type "1" and the card extra, as the payment screens return them.
        Intent toMethods = shadowOf(cart).getNextStartedActivityForResult().intent;
        shadowOf(cart).receiveResult(toMethods, Activity.RESULT_OK,
                new Intent().putExtra("billingtype_id", "1").putExtra("card", card));
        // The expected label is built from the card, for example "<type> ending in 4444" for the
        // card added in the first test.
        String shown = card.getCardType() + " ending in " + card.getCardTail();
        TestSupport.await(() -> shown.equals(TestSupport.text(cart, R.id.info_first_cart_payment_mode_text))
                && cart.getBottomBarButton().isClickable());
        return cart;
    }
}
