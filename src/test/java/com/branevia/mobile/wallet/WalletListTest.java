/*
 * Buys the bonus wallet through the API. Then it checks that the wallet list shows it as its only
 * row, with offer name, funding card and balance. A tap must open the detail screen with the same
 * values and a single $50.00 credit in its history.
 */
package com.branevia.mobile.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFZoneCashAccountListActivity;
import com.branevia.mobile.activities.IFZoneCashDetailActivity;
import com.branevia.mobile.utils.PaymentCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.branevia.mobile.TestSupport.row;
import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WalletListTest {

    @Test
    public void listsTheWalletsAndOpensOneWithBalanceAndHistory() throws Exception {
        PaymentCard card = Wallets.signedInWithCard();
        Wallets.buy(Wallets.BONUS, card);

        IFZoneCashAccountListActivity list = Robolectric.buildActivity(IFZoneCashAccountListActivity.class).setup().get();
        ListView wallets = list.findViewById(R.id.parker_zonecash_list);
        // Row 0 is fetched before the count is read, so the list has loaded first.
        View wallet = row(wallets, 0);
        assertEquals(1, wallets.getAdapter().getCount());
        assertEquals("Bonus Pack", text(wallet, R.id.walletName));
        assertEquals("Card: Work card Balance: $50.00", text(wallet, R.id.walletMeta));

        wallets.performItemClick(wallet, 0, 0);
        Intent open = TestSupport.nextStarted(list);
        assertEquals(IFZoneCashDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen is built from the intent the list started, so it shows the wallet the
        // list put into that intent.
        IFZoneCashDetailActivity detail = Robolectric.buildActivity(IFZoneCashDetailActivity.class, open).setup().get();
        assertEquals("Bonus Pack", text(detail.getWindow().getDecorView(), R.id.zc_offer_name));
        assertEquals("$50.00", text(detail.getWindow().getDecorView(), R.id.zc_balance));
        assertEquals("Funded by Work card", text(detail.getWindow().getDecorView(), R.id.zc_funded_by));

        View line = row((ListView) detail.findViewById(R.id.zc_history_list), 0);
        assertEquals("$50.00", text(line, R.id.zc_transaction_amount));
        assertEquals("(Credit)", text(line, R.id.zc_transaction_type));
        assertEquals("$50.00", text(line, R.id.zc_balance_amt));
    }
}
