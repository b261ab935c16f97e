/*
 * Checks Cart's purchase rules and the payment-method screen without going through the cart. The
 * first test shows that setBillingType keeps only the id belonging to the chosen method. The guard
 * test shows that shouldTryPurchase keeps allowing a purchase while the earlier try produced no
 * tickets. The other tests cover card-number grouping and how payment buttons look under default
 * operator settings.
 */
package com.branevia.mobile.buy;

import android.view.View;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTransitPaymentMethodActivity;
import com.branevia.mobile.fragments.IFPaymentMethodFragment;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PaymentCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

    /**
     * Type "2" drops the card id and keeps the wallet id, type "1" does the reverse, and null
     * drops both and leaves no method selected.
     */
    @Test
    public void billingTypeKeepsOnlyTheIdOfItsMethod() {
        Cart.setSelectedCardId("7");
        Cart.setSelectedZonecashId("9");
        Cart.setBillingType("2");                                       // wallet
        assertNull(Cart.getSelectedCardId());
        assertEquals("9", Cart.getSelectedZonecashId());
        Cart.setSelectedCardId("7");
        Cart.setBillingType("1");                                       // card
        assertEquals("7", Cart.getSelectedCardId());
        assertNull(Cart.getSelectedZonecashId());
        assertTrue(Cart.getHasSelectedPaymentMethod());
        Cart.setBillingType(null);
        assertNull(Cart.getSelectedCardId());
        assertFalse(Cart.getHasSelectedPaymentMethod());
    }

    /** A retry of the same billed tickets is bought when no tickets came of the earlier try (PurchaseTest: when some did). */
    @Test
    public void guardLetsARetryBuyWhenTheEarlierTryMadeNoTickets() throws Exception {
        Buying.signedIn();
        // storeRates records billed tickets 11 × 2 at 420 cents, but no purchase follows. Because
        // no tickets exist, every call to shouldTryPurchase stays true, unlike in CartTest where a
        // purchase happens between the calls.
        Cart.storeRates("[{\"id\":\"11\",\"number\":2}]", false, null, 420, 420, "[]");
        assertTrue(Cart.shouldTryPurchase());
        assertTrue(Cart.shouldTryPurchase());
    }

    @Test
    public void cardNumbersAreGroupedAsTyped() {
        // Visa digits are grouped 4-4-4-4. The 15 American Express digits are grouped 4-6-5 (3782,
        // 822463, 10005). A partial number is grouped as far as it reaches, so the five digits
        // 41111 give 4111-1.
        assertEquals("4111-1111-1111-1111", PaymentCard.getFormattedNumber("4111111111111111", "visa"));
        assertEquals("3782-822463-10005", PaymentCard.getFormattedNumber("378282246310005", "AmericanExpress"));
        assertEquals("4111-1", PaymentCard.getFormattedNumber("41111", "visa"));
    }

    /** Methods the operator turns off (-1, the default of each) are hidden and cannot be tapped. */
    @Test
    public void hiddenPaymentMethodsAreDisabled() {
        TestSupport.server();
        TestSupport.launch();
        // The fragment gets a fresh OperatorSettings, in which every method is at its default of
        // -1, with 1 as the second argument. The wallet button ends up GONE and disabled, and the
        // card button disabled.
        IFTransitPaymentMethodActivity methods = Robolectric.buildActivity(IFTransitPaymentMethodActivity.class).setup().get();
        ((IFPaymentMethodFragment) methods.getFragmentManager().findFragmentById(R.id.paymentMethodFragment))
                .showPaymentMethods(new OperatorSettings(), 1);
        View wallet = methods.findViewById(R.id.zoneCashButton);
        assertEquals(View.GONE, wallet.getVisibility());
        assertFalse(wallet.isEnabled());
        assertFalse(methods.findViewById(R.id.ccButton).isEnabled());
    }
}
