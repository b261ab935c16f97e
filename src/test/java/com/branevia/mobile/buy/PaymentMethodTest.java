/*
 * Tests a validation code used as a payment method on the cart screen. enterCode taps the label to
 * open the code prompt, types into the first shown EditText, confirms with OK and waits for the
 * applied label and a clickable buy button. Cart's static billing type, selected-method flag and
 * remaining amount are checked after the code is applied and again after it is removed. buy is
 * shared with PurchaseTest and returns once the success panel shows.
 */
package com.branevia.mobile.buy;

import android.view.View;
import android.widget.EditText;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.utils.Cart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodTest {

    /** A validation code is priced by the server; one that pays all is the payment method; removed, it is gone. */
    @Test
    public void validationCodeEnteredAndRemovedAndOneThatPaysAllBuys() throws Exception {
        Buying.signedIn();
        IFTransitCartActivity cart = Buying.cart("[{\"id\":\"21\",\"number\":1}]", 1, null);
        // The code is typed in lower case here and in upper case later; both waits expect the
        // label "RIDEFREE", so either case is accepted and shown in upper case.
        enterCode(cart, "ridefree");
        assertEquals("Validation", TestSupport.text(cart, R.id.info_first_cart_payment_mode_text));
        assertEquals("3", Cart.getBillingType());
        // The code covers the whole $3.50 ticket, so nothing is left to charge and billing type
        // "3" becomes the selected method.
        assertEquals(0, (int) Cart.getRemainingAmountInCents());

        cart.findViewById(R.id.info_first_cart_validation_remove).performClick();
        TestSupport.await(() -> TestSupport.text(cart, R.id.info_first_cart_validation_label).startsWith("Have a"));
        assertFalse(Boolean.TRUE.equals(Cart.getHasSelectedPaymentMethod()));
        // After removal the full 350 cents is owed again and no payment method counts as selected.
        assertEquals(350, (int) Cart.getRemainingAmountInCents());

        enterCode(cart, "RIDEFREE");
        buy(cart);
    }

    private static void enterCode(IFTransitCartActivity cart, String code) {
        cart.findViewById(R.id.info_first_cart_validation_label).performClick();
        ((EditText) find(cart.getWindow().getDecorView(), EditText.class)).setText(code);
        TestSupport.click(cart, "OK");
        TestSupport.await(() -> "Validation code RIDEFREE applied".equals(TestSupport.text(cart, R.id.info_first_cart_validation_label))
                && cart.getBottomBarButton().isClickable());
    }

    static void buy(IFTransitCartActivity cart) {
        // Tapping the bottom button only opens the confirmation, and the purchase goes ahead on
        // "Yes, Buy". The wait ends on the success panel, which holds the order number that
        // PurchaseTest reads afterwards.
        cart.getBottomBarButton().performClick();
        TestSupport.click(cart, "Yes, Buy");
        TestSupport.await(() -> Buying.shown(cart, R.id.info_first_cart_success_wrap));
    }

    /**
     * Depth-first search, parent before children, returning the first view of the type that is
     * shown. A matching view that is hidden is passed over, but its children are still searched;
     * null comes back when nothing matches.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v) && v.isShown()) return v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
