/*
 * Checks how offers the parker can't buy again are treated. The wallet list works out which offers
 * are at their limit and passes their ids in the UNBUYABLE_OFFERS extra. The offer list then dims
 * those rows and ignores taps on them. A second test opens the offer list with no extras and
 * expects both offers listed.
 */
package com.branevia.mobile.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFCardListActivity;
import com.branevia.mobile.activities.IFZoneCashAccountListActivity;
import com.branevia.mobile.activities.IFZoneCashOfferListActivity;
import com.branevia.mobile.utils.PaymentCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.branevia.mobile.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfferRulesTest {

    /**
     * The package allows one wallet per parker, the amount offer any number: with one package and
     * two amount wallets only the package is unbuyable; it is listed dimmed and a tap on it starts
     * no purchase, while the amount offer goes on to the card.
     */
    @Test
    public void anOfferHeldAsOftenAsItsLimitCannotBeBoughtAgain() throws Exception {
        PaymentCard card = Wallets.signedInWithCard();
        Wallets.buy(Wallets.BONUS, card);
        Wallets.buy(Wallets.RELOAD, card);
        Wallets.buy(Wallets.RELOAD, card);

        IFZoneCashAccountListActivity list = Robolectric.buildActivity(IFZoneCashAccountListActivity.class).setup().get();
        // Row 2 is fetched only for its effect before the click. The third wallet must be in the
        // list when the unbuyable offers are worked out.
        row((ListView) list.findViewById(R.id.parker_zonecash_list), 2);
        list.findViewById(R.id.info_first_bottom_bar_button).performClick();
        Intent toOffers = TestSupport.nextStarted(list);
        // Only the bonus id is passed: two reload wallets stay under their limit, while one bonus
        // wallet reaches it.
        assertEquals(Collections.singletonList(Wallets.BONUS), toOffers.getStringArrayListExtra(IFZoneCashOfferListActivity.UNBUYABLE_OFFERS));

        IFZoneCashOfferListActivity offers = Robolectric.buildActivity(IFZoneCashOfferListActivity.class, toOffers).setup().get();
        ListView offerList = offers.findViewById(R.id.offer_list);
        View reload = row(offerList, 0);
        View bonus = row(offerList, 1);
        // Buyable rows have full opacity and dimmed ones 0.8; the delta of 0 demands exact values.
        assertEquals(1f, reload.getAlpha(), 0);
        assertEquals(0.8f, bonus.getAlpha(), 0);
        // a dimmed row handed back for reuse shows a buyable offer undimmed
        assertEquals(1f, offerList.getAdapter().getView(0, bonus, offerList).getAlpha(), 0);

        // The tap on the dimmed row must start nothing. getNextStartedActivity takes the intent
        // off the queue, so the next call reads only what the reload tap started.
        offerList.performItemClick(bonus, 1, 1);
        assertNull(shadowOf(offers).getNextStartedActivity());
        offerList.performItemClick(reload, 0, 0);
        assertEquals(IFCardListActivity.class.getName(), shadowOf(offers).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openedWithoutExtrasItListsEveryOffer() throws Exception {
        Wallets.signedInWithCard();
        IFZoneCashOfferListActivity offers = Robolectric.buildActivity(IFZoneCashOfferListActivity.class).setup().get();
        // Row 1 is fetched first, so the count is read after both offers are in the list.
        row((ListView) offers.findViewById(R.id.offer_list), 1);
        assertEquals(2, ((ListView) offers.findViewById(R.id.offer_list)).getAdapter().getCount());
    }
}
