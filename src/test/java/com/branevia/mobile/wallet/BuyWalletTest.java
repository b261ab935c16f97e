/*
 * Walks a wallet purchase through the screens. The empty wallet list opens the offer list, and the
 * bonus offer row starts the card picker. A card is handed back as the picker's result, CONFIRM
 * completes the purchase, and the offer screen finishes with the new wallet's id. The list then
 * shows the wallet after a resume, and the server's history is checked for the amounts charged and
 * credited. Each screen is built by hand from the intent the previous one started, since
 * Robolectric only records started activities.
 */
package com.branevia.mobile.wallet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFCardListActivity;
import com.branevia.mobile.activities.IFZoneCashAccountListActivity;
import com.branevia.mobile.activities.IFZoneCashOfferListActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PaymentCard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.branevia.mobile.TestSupport.row;
import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyWalletTest {

    @Test
    public void offerThenCardThenConfirmAndTheWalletAppearsWithItsValue() throws Exception {
        PaymentCard card = Wallets.signedInWithCard();
        ActivityController<IFZoneCashAccountListActivity> screen = Robolectric.buildActivity(IFZoneCashAccountListActivity.class).setup();
        final IFZoneCashAccountListActivity list = screen.get();
        // The list loads in the background. Waiting until the empty-state view shows means the
        // load has ended with no wallets before the button is pressed.
        TestSupport.await(() -> list.findViewById(R.id.no_offers).getVisibility() == View.VISIBLE);

        list.findViewById(R.id.info_first_bottom_bar_button).performClick();
        Intent toOffers = TestSupport.nextStarted(list);
        final IFZoneCashOfferListActivity offers = Robolectric.buildActivity(IFZoneCashOfferListActivity.class, toOffers).setup().get();
        ListView offerList = offers.findViewById(R.id.offer_list);
        View bonus = row(offerList, 1);
        assertEquals("Bonus Pack", text(bonus, R.id.offerName));
        assertEquals("Pay $45.00, get $50.00", text(bonus, R.id.offerLogic));

        // Position 1 is the bonus offer; the screen it opens must be the card list.
        offerList.performItemClick(bonus, 1, 1);
        Intent pick = TestSupport.nextStarted(offers);
        assertEquals(IFCardListActivity.class.getName(), pick.getComponent().getClassName());
        // Delivers the card list's result by hand, with the chosen card under the "card" extra.
        shadowOf(offers).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("card", card));
        TestSupport.assertOnScreen(TestSupport.find(offers.getWindow().getDecorView(), "CONFIRM"));
        TestSupport.click(offers, "CONFIRM");
        TestSupport.await(offers::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(offers).getResultCode());
        String zoneCashId = shadowOf(offers).getResultIntent().getStringExtra("zoneCashId");

        // back on the list, which reloads on resume
        shadowOf(list).receiveResult(toOffers, Activity.RESULT_OK, shadowOf(offers).getResultIntent());
        screen.pause().resume();
        // Row 0 is the only wallet. Its meta line joins the funding card's name and the $50.00
        // value of the offer.
        View wallet = row((ListView) list.findViewById(R.id.parker_zonecash_list), 0);
        assertEquals("Bonus Pack", text(wallet, R.id.walletName));
        assertEquals("Card: Work card Balance: $50.00", text(wallet, R.id.walletMeta));
        assertTrue(list.findViewById(R.id.no_offers).getVisibility() != View.VISIBLE);

        // the card paid the offer's price for the offer's value
        JSONObject bought = API.getZoneCashHistory(zoneCashId, ApplicationSettings.getSessionKey(list))
                .response.getJSONArray("data").getJSONObject(0);
        // 4500 and 5000 cents are the $45.00 price and the $50.00 value shown on the offer row as
        // "Pay $45.00, get $50.00".
        assertEquals(4500, bought.getInt("chargedamtincents"));
        assertEquals(5000, bought.getInt("creditedamtincents"));
    }
}
