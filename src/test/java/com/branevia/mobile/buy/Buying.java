/*
 * Builds each buying test's starting state: the server and app are started and a parker is signed
 * up. addCard stores a card through the same three calls that the card screen uses, and cart fills
 * the Cart statics and opens the cart screen once it has settled.
 */
package com.branevia.mobile.buy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the buying tests share: a signed-in parker, a card on file, a filled cart, finding views. */
final class Buying {

    /**
     * Only static helpers, so there are no instances.
     */
    private Buying() {
    }

    /**
     * Starts the server, launches the app and signs up with a fixed number and PIN.
     */
    static void signedIn() throws Exception {
        TestSupport.server();
        TestSupport.launch();
        TestSupport.signUp("5550002222", "1234");
    }

    /** Saves a card as the card screen does (token, card store, savePaymentCard); returns it as the app holds it. */
    static PaymentCard addCard(String number) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String sk = ApplicationSettings.getSessionKey(c);
        // The first token returned is the one passed to the card store along with the number.
        String token = API.getPciTokens("1", sk).response.getJSONObject("data").getJSONArray("tokens").getString(0);
        JSONObject stored = API.savePaymentCardToCardStore(number, token, sk).response.getJSONObject("data");
        // The card store's hash and type are passed on to savePaymentCard. The tail is the
        // number's last four digits, so "4111111111111111" gives "1111".
        JSONObject saved = API.savePaymentCard(ApplicationSettings.getParkerId(c), stored.getString("cardhash"), "12", "2030",
                stored.getString("cardtype"), number.substring(number.length() - 4), "28202", "123", "", "", "", "", "NC",
                false, false, "", sk, null, true).response.getJSONObject("data");
        // The payment info is invalidated first, so getCardByID reads the newly saved card rather
        // than a cached list.
        Parker.invalidatePaymentInfo();
        return Parker.getCardByID(saved.getString("cardid"), true);
    }

    /** The cart as fare selection leaves it: [{"id", "number"}...] for a route, and opened as it opens it. */
    static IFTransitCartActivity cart(String contents, int count, String route) {
        // The route, contents and count are set before the activity is built, because the cart
        // screen reads them while it starts.
        Cart.setRouteJson(route);
        Cart.setCartContents(contents);
        Cart.setCartCount(count);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), IFTransitCartActivity.class).putExtra("fromMap", false);
        // routeJson is only added when a route is given.
        if (route != null) open.putExtra("routeJson", route);
        final IFTransitCartActivity cart = Robolectric.buildActivity(IFTransitCartActivity.class, open).setup().get();
        // Waits until either the checkout button is clickable or the empty-cart view is visible,
        // whichever state the contents lead to.
        TestSupport.await(() -> cart.getBottomBarButton().isClickable() || shown(cart, R.id.transit_cart_empty));
        return cart;
    }

    static boolean shown(Activity a, int id) {
        // Only the view's own visibility is checked, not that of its parents.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
