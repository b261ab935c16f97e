/*
 * Drives a signed-in user from the planner towards buying tickets. After a route is picked, the
 * bottom bar button first opens fare selection; a second press starts the cart, with the picked
 * route passed as JSON. A second test checks the ticket-manager widget's badge and the screen it
 * opens. Each test starts the server and signs up before the planner is opened, so the planner
 * always starts with a signed-in user.
 */
package com.branevia.mobile.route;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFRoutePlanner;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.transit.fragments.IFSelectFareFragment;
import com.branevia.mobile.utils.Parker;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Signed in: the chosen route goes on to fare selection; the ticket-manager widget counts tickets. */
@RunWith(RobolectricTestRunner.class)
public class BuyTicketsTest {

    @Test
    public void buyingTicketsHandsTheChosenRouteToFareSelection() throws Exception {
        TestSupport.server();
        TestSupport.signUp("5550707", "1234");
        IFRoutePlanner planner = Planner.open();
        Planner.typeAndPick(planner, R.id.toField, "market", 0);
        Planner.getRoutes(planner);
        Planner.pickFirstRoute(planner);

        planner.getBottomBarButton().performClick();
        // The fare fragment appears only after the click, so its container is awaited before the
        // fragment and labels are checked; idle(500) then lets the screen's transition finish.
        TestSupport.await(() -> planner.findViewById(R.id.fareFragment).getVisibility() == View.VISIBLE);
        Planner.idle(500);
        assertTrue(planner.getFragmentManager().findFragmentById(R.id.fareFragment) instanceof IFSelectFareFragment);
        assertEquals(planner.getString(R.string.info_first_add_to_cart), text(planner, R.id.info_first_bottom_bar_button));
        assertTrue(((Spinner) planner.findViewById(R.id.fareSpinner)).getCount() > 0);

        planner.getBottomBarButton().performClick();
        Intent cart = TestSupport.nextStarted(planner);
        assertEquals(IFTransitCartActivity.class.getName(), cart.getComponent().getClassName());
        // Both sides serialise the same route object with a plain Gson, so the extra must match
        // the chosen route's JSON character for character.
        assertEquals(new Gson().toJson(planner.getCurrentRoutes()[0]), cart.getStringExtra("routeJson"));
    }

    @Test
    public void signedInTheTicketManagerWidgetCountsUnusedTicketsAndOpensThem() throws Exception {
        TestSupport.server();
        TestSupport.buyTickets(TestSupport.signUp("5550708", "1234"), "11", 2, false);
        Parker.refresh(null); // as a sign-in does: the parker's status, with the unused-ticket count
        IFRoutePlanner planner = Planner.open();
        View widget = planner.findViewById(R.id.ticketManagerWidget);
        // Visibility and the badge text are awaited together, because both follow the refresh
        // rather than the planner's opening.
        TestSupport.await(() -> widget.getVisibility() == View.VISIBLE && text(planner, R.id.newTicketBadge).equals("2"));

        widget.performClick();
        assertEquals(IFTransitTicketManagerActivity.class.getName(), TestSupport.nextStarted(planner).getComponent().getClassName());
    }
}
