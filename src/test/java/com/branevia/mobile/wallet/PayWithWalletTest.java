/*
 * Pays for a cart of tickets from a wallet and checks that the balance drops by the total. The
 * cart is filled by setting Cart's contents and count directly. The payment mode then opens the
 * methods screen, which opens the wallet list. The list's result is passed back by hand to the
 * methods screen, and that screen's result to the cart, in that order, because each screen learns
 * the choice only from its child's result.
 */
package com.branevia.mobile.wallet;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.activities.IFTransitPaymentMethodActivity;
import com.branevia.mobile.activities.IFZoneCashAccountListActivity;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.ZoneCashAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.branevia.mobile.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayWithWalletTest {

    /** Two $2.10 tickets in the cart, paid from a $50.00 wallet picked in the payment flow. */
    @Test
    public void theCartPaidFromAWalletLowersItsBalanceByThePrice() throws Exception {
        ZoneCashAccount wallet = Wallets.buy(Wallets.BONUS, Wallets.signedInWithCard());
        // Two of ticket 11. With the count set to 2, the cart shows $4.20 for the two $2.10
        // tickets.
        Cart.setCartContents("[{\"id\":\"11\",\"number\":2}]");
        Cart.setCartCount(2);
        IFTransitCartActivity cart = Robolectric.buildActivity(IFTransitCartActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IFTransitCartActivity.class)).setup().get();
        TestSupport.await(() -> TestSupport.find(cart.getWindow().getDecorView(), "$4.20") != null);

        cart.findViewById(R.id.info_first_cart_payment_mode).performClick();
        Intent toMethods = TestSupport.nextStarted(cart);
        IFTransitPaymentMethodActivity methods = Robolectric.buildActivity(IFTransitPaymentMethodActivity.class, toMethods).setup().get();
        methods.findViewById(R.id.zoneCashButton).performClick();
        Intent toWallets = TestSupport.nextStarted(methods);
        IFZoneCashAccountListActivity wallets = Robolectric.buildActivity(IFZoneCashAccountListActivity.class, toWallets).setup().get();
        ListView list = wallets.findViewById(R.id.parker_zonecash_list);
        // A click on the only wallet returns it at once as this screen's result instead of opening
        // its details, because the list was started from the payment flow.
        list.performItemClick(row(list, 0), 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(wallets).getResultCode());
        Intent picked = shadowOf(wallets).getResultIntent();
        assertEquals(wallet.getZonecashId(), picked.getStringExtra("zoneCashId"));
        // The picked wallet must come back with billingtype_id "2" beside its id.
        assertEquals("2", picked.getStringExtra("billingtype_id"));
        shadowOf(methods).receiveResult(toWallets, Activity.RESULT_OK, picked);
        shadowOf(cart).receiveResult(toMethods, Activity.RESULT_OK, shadowOf(methods).getResultIntent());

        // The buy button must be clickable before it is pressed, so the test waits for the cart to
        // take in the payment method.
        TestSupport.await(() -> cart.getBottomBarButton().isClickable());
        cart.getBottomBarButton().performClick();
        TestSupport.click(cart, "Yes, Buy");
        // 5000 - 420 is the $50.00 bonus wallet less the $4.20 cart. The test waits on the cached
        // wallet first, then reloads it from the server to check both agree.
        TestSupport.await(() -> Wallets.cached(wallet.getZonecashId()).getBalanceInCents() == 5000 - 420);
        assertEquals(5000 - 420, Wallets.reload(wallet.getZonecashId()).getBalanceInCents());
    }
}
