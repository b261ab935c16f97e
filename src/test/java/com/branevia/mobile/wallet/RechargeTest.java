/*
 * Exercises the recharge now action on a wallet's detail screen. The first test picks $10.00,
 * which is also stored as the auto-recharge amount, and confirms. It expects the balance, the
 * history and the server to go from $20.00 to $30.00. The second test takes the history service
 * down, so no amounts appear and the button only shows a toast asking for an amount.
 */
package com.branevia.mobile.wallet;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFZoneCashDetailActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ZoneCashAccount;
import com.branevia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.branevia.mobile.TestSupport.row;
import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    @Test
    public void rechargeNowChargesTheCardAndRaisesBalanceAndHistory() throws Exception {
        final ZoneCashAccount wallet = Wallets.buy(Wallets.RELOAD, Wallets.signedInWithCard());
        IFZoneCashDetailActivity detail = Wallets.openDetail(wallet);
        final View screen = detail.getWindow().getDecorView();
        ListView history = detail.findViewById(R.id.zc_history_list);
        // Fetched to wait for the history, which brings the amounts spinner with it.
        row(history, 0);
        assertEquals("$20.00", text(screen, R.id.zc_balance));

        // amounts: Off, $10.00 .. $50.00 in $5.00 steps; picking one is saved as the auto-recharge amount too
        Spinner amounts = detail.findViewById(R.id.rechargeSpinner);
        // Ten entries: Off plus the nine amounts $10.00, $15.00 … $50.00.
        assertEquals(10, amounts.getAdapter().getCount());
        amounts.setSelection(1);
        TestSupport.await(() -> Wallets.cached(wallet.getZonecashId()).getRefillAmtInCents() == 1000);
        // The save runs on a thread of its own. Settling first keeps a late answer from
        // overwriting the wallet the screen shows after the recharge.
        Wallets.settled();

        detail.findViewById(R.id.zc_recharge_now).performClick();
        TestSupport.click(detail, "CONFIRM");
        TestSupport.await(() -> text(screen, R.id.zc_balance).equals("$30.00"));
        TestSupport.await(() -> history.getAdapter().getCount() == 2);
        // The newest line comes first: the $10.00 credit that brings the balance to $30.00.
        View line = row(history, 0);
        assertEquals("$10.00", text(line, R.id.zc_transaction_amount));
        assertEquals("(Credit)", text(line, R.id.zc_transaction_type));
        assertEquals("$30.00", text(line, R.id.zc_balance_amt));
        assertEquals(3000, Wallets.reload(wallet.getZonecashId()).getBalanceInCents());
    }

    /** Without the history there are no amounts to pick: recharge now asks for one. */
    @Test
    public void rechargeNowWithoutAmountsAsksForOne() throws Exception {
        final ZoneCashAccount wallet = Wallets.buy(Wallets.RELOAD, Wallets.signedInWithCard());
        // With getZoneCashHistory failing, the detail screen shows noHistory and builds no
        // amounts.
        StubServer.down("getZoneCashHistory");
        IFZoneCashDetailActivity detail = Wallets.openDetail(wallet);
        TestSupport.await(() -> detail.findViewById(R.id.noHistory).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.zc_recharge_now).performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast());
        assertEquals(StringUtil.getString(R.string.zcb_no_amount_selected), text(ShadowToast.getLatestToast().getView(), R.id.toast_message));
    }
}
