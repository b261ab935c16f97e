/*
 * Covers the settings on a wallet's detail screen: the recharge amount spinner, which also sets or
 * clears auto recharge, and the change of funding card through the card list. Each spinner change
 * is saved on a thread of its own. The test therefore waits for the cached wallet to show the
 * change, then for those threads to end, before the next step. The second test makes the settings
 * save fail and checks that a recharge still goes through and that its success toast is the last
 * one shown.
 */
package com.branevia.mobile.wallet;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFCardListActivity;
import com.branevia.mobile.activities.IFZoneCashDetailActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashAccount;
import com.branevia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.branevia.mobile.wallet.Wallets.cached;
import static com.branevia.mobile.wallet.Wallets.reload;
import static com.branevia.mobile.TestSupport.row;
import static com.branevia.mobile.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletSettingsTest {

    @Test
    public void setsAndTurnsOffAutoRechargeAndChangesTheFundingCard() throws Exception {
        final ZoneCashAccount wallet = Wallets.buy(Wallets.RELOAD, Wallets.signedInWithCard());
        final PaymentCard travel = Wallets.addCard("5555555555554444", "Travel card");
        final String id = wallet.getZonecashId();
        IFZoneCashDetailActivity detail = Wallets.openDetail(wallet);
        row(detail.findViewById(R.id.zc_history_list), 0);
        // A back-style screen without a side menu shows no menu button.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.info_first_bottom_bar_menu).getVisibility());
        assertEquals("Reload automatically when the balance falls below $5.00.", text(detail.getWindow().getDecorView(), R.id.tipText));

        Spinner amounts = detail.findViewById(R.id.rechargeSpinner);
        // Entry 2 is $15.00 (Off, $10.00, $15.00 …), so auto recharge turns on with 1500 cents.
        amounts.setSelection(2);
        TestSupport.await(() -> cached(id).isAutoRefill() && cached(id).getRefillAmtInCents() == 1500);
        Wallets.settled();
        // Entry 0 is Off, which clears auto recharge.
        amounts.setSelection(0);
        TestSupport.await(() -> !cached(id).isAutoRefill());
        Wallets.settled();

        detail.findViewById(R.id.zc_change_funding_source).performClick();
        Intent pick = TestSupport.nextStarted(detail);
        assertEquals(IFCardListActivity.class.getName(), pick.getComponent().getClassName());
        // Hands the travel card back as the card list's result; the screen then saves it as the
        // wallet's funding source.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("card", travel));
        TestSupport.await(() -> text(detail.getWindow().getDecorView(), R.id.zc_funded_by).equals("Funded by Travel card"));
        ZoneCashAccount onServer = reload(id);
        assertEquals(travel.getId(), onServer.getOfferCard().getId());
        // Read from the server: changing the card must not turn auto recharge back on.
        assertEquals(false, onServer.isAutoRefill());
    }

    /** The amounts rebuilt after a recharge save no setting: a failed save of the picked amount is not sent again. */
    @Test
    public void theAmountsRebuiltAfterARechargeSaveNothing() throws Exception {
        final ZoneCashAccount wallet = Wallets.buy(Wallets.RELOAD, Wallets.signedInWithCard());
        StubServer.down("updateZoneCashSettings");
        IFZoneCashDetailActivity detail = Wallets.openDetail(wallet);
        ListView history = detail.findViewById(R.id.zc_history_list);
        row(history, 0);
        ((Spinner) detail.findViewById(R.id.rechargeSpinner)).setSelection(1);
        Wallets.settled();
        detail.findViewById(R.id.zc_recharge_now).performClick();
        TestSupport.click(detail, "CONFIRM");
        TestSupport.await(() -> history.getAdapter().getCount() == 2);
        Wallets.settled();
        // The last toast must be the $10.00 recharge success. So, after the recharge rebuilt the
        // amounts, no further failed settings save raised a toast.
        assertEquals(StringUtil.getString(R.string.zcl_recharge_success, "$10.00"),
                text(ShadowToast.getLatestToast().getView(), R.id.toast_message));
    }
}
