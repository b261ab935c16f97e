/*
 * Checks adding, listing and choosing payment cards through the app's card screens, with card.io's
 * camera check shadowed to report a camera. The main test opens the payment method screen with no
 * card, is sent to the card form, fills it in and saves. It then hands the result back to the
 * method screen, reopens it and picks the saved card from the list. Other tests cover operator
 * settings without accepted card types, server failures during the save, and the scan button
 * starting card.io.
 */
package com.branevia.mobile.buy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFCardListActivity;
import com.branevia.mobile.activities.IFCardUpdateActivity;
import com.branevia.mobile.activities.IFTransitPaymentMethodActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import io.card.payment.CardIOActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow applies to every test in the class, so card.io always reports a camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardsTest.CameraPresent.class)
public class CardsTest {

    /** card.io's camera is a device not had here: the stand-in says one is present. */
    @Implements(CardIOActivity.class)
    public static class CameraPresent {
        /**
         * This replaces the static check on CardIOActivity, so the scan button is available.
         */
        @Implementation
        protected static boolean canReadCardWithCamera() {
            return true;
        }
    }

    /** Without a card the card method asks for one; the typed card is saved, listed and picked. */
    @Test
    public void addsATypedCardThenListsAndPicksIt() throws Exception {
        Buying.signedIn();
        // paymentFlow makes the method screen return a billing type instead of just showing the
        // cards.
        Intent payFlow = new Intent(RuntimeEnvironment.getApplication(), IFTransitPaymentMethodActivity.class).putExtra("paymentFlow", true);
        IFTransitPaymentMethodActivity methods = Robolectric.buildActivity(IFTransitPaymentMethodActivity.class, payFlow).setup().get();
        // With no card on file, the card button opens the card form for a result instead of the
        // card list.
        methods.findViewById(R.id.ccButton).performClick();
        ShadowActivity.IntentForResult add = shadowOf(methods).getNextStartedActivityForResult();
        assertEquals(IFCardUpdateActivity.class.getName(), add.intent.getComponent().getClassName());

        // The form is built from the started intent, so it gets the same extras that the method
        // screen sent.
        IFCardUpdateActivity form = Robolectric.buildActivity(IFCardUpdateActivity.class, add.intent).setup().get();
        EditText number = form.findViewById(R.id.cardNumberTextBox);
        number.setText("4111111111111111");
        // The number field inserts a dash after every four digits as the digits are typed.
        assertEquals("4111-1111-1111-1111", number.getText().toString());
        ((Spinner) form.findViewById(R.id.yearSpinner)).setSelection(3);
        ((EditText) form.findViewById(R.id.cvvTextBox)).setText("123");
        ((EditText) form.findViewById(R.id.zipCodeTextBox)).setText("28202");
        // Saving runs asynchronously, so the test waits until the form finishes before reading its
        // result.
        form.getBottomBarButton().performClick();
        TestSupport.await(() -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The saved card comes back as a parcelable under "card", with the tail and the card type
        // filled in.
        PaymentCard saved = shadowOf(form).getResultIntent().getParcelableExtra("card");
        assertEquals("1111", saved.getCardTail());
        assertEquals("visa", saved.getCardType());

        // The form's result is passed back to the method screen, which then finishes with billing
        // type "1".
        shadowOf(methods).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        assertEquals("1", shadowOf(methods).getResultIntent().getStringExtra("billingtype_id"));

        // the server lists the new card: the list reads it back through getParkerStatus
        Parker.invalidatePaymentInfo();
        methods = Robolectric.buildActivity(IFTransitPaymentMethodActivity.class, payFlow).setup().get();
        methods.findViewById(R.id.ccButton).performClick();
        // Now that a card is on file, the same button opens the card list.
        Intent pick = shadowOf(methods).getNextStartedActivityForResult().intent;
        IFCardListActivity list = Robolectric.buildActivity(IFCardListActivity.class, pick).setup().get();
        ListView cards = list.findViewById(R.id.cardList);
        TestSupport.row(cards, 0);
        // Clicking the first row picks the card and finishes the list with RESULT_OK.
        cards.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The picked card has the same id as the one just saved, so the list shows the server's
        // copy of it.
        assertEquals(saved.getId(), ((PaymentCard) shadowOf(list).getResultIntent().getParcelableExtra("card")).getId());
        assertEquals("1", shadowOf(list).getResultIntent().getStringExtra("billingtype_id"));
    }

    /** The card typed as a rider does: number, an expiry year ahead, CVV and zip. */
    private static IFCardUpdateActivity typed(String cardNumber) {
        // Built without an intent, so the form opens outside any payment flow.
        IFCardUpdateActivity form = Robolectric.buildActivity(IFCardUpdateActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.cardNumberTextBox)).setText(cardNumber);
        ((Spinner) form.findViewById(R.id.yearSpinner)).setSelection(3);
        ((EditText) form.findViewById(R.id.cvvTextBox)).setText("123");
        ((EditText) form.findViewById(R.id.zipCodeTextBox)).setText("28202");
        return form;
    }

    /** Operator settings without an accepted-types list accept any card, as the screen says. */
    @Test
    public void savesACardWhenTheOperatorListsNoAcceptedTypes() throws Exception {
        Buying.signedIn();
        JSONObject settings = new JSONObject(ApplicationSettings.getOperatorSettings(RuntimeEnvironment.getApplication()));
        // The key is removed from the stored operator settings before the form is built, so the
        // form reads the settings without it.
        settings.remove("acceptedcardtypes");
        ApplicationSettings.setOperatorSettings(RuntimeEnvironment.getApplication(), settings.toString());
        IFCardUpdateActivity form = typed("4111111111111111");
        form.getBottomBarButton().performClick();
        TestSupport.await(() -> form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
    }

    /** No answer from the card store, then none from the token request: each time an error, and save can be tapped again. */
    @Test
    public void noAnswerWhileSavingShowsAnErrorAndSaveCanBeRetried() throws Exception {
        Buying.signedIn();
        IFCardUpdateActivity form = typed("4111111111111111");
        // Each pass makes one server function fail, first the card store and then the token
        // request. The form stays open between passes, and the second pass saves again from the
        // same form.
        for (String function : new String[]{"savePaymentCardToCardStore", "getPciTokens"}) {
            // StubServer.down makes the named function give no answer.
            StubServer.down(function);
            form.getBottomBarButton().performClick();
            // The save button becomes clickable again once the failed request is over.
            TestSupport.stepUntil(() -> form.getBottomBarButton().isClickable());
            // Tapping OK dismisses the error dialog.
            TestSupport.click(form, StringUtil.getString(R.string.ok));
            // After a failure the form stays open, so the rider can save again.
            assertFalse(form.isFinishing());
        }
    }

    @Test
    public void scanButtonStartsCardIO() throws Exception {
        Buying.signedIn();
        // The camera permission is granted, so the scan button starts card.io straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        IFCardUpdateActivity form = Robolectric.buildActivity(IFCardUpdateActivity.class).setup().get();
        form.findViewById(R.id.card_io_button).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The form's result handler tells a scan result apart by this request code.
        assertEquals(117, scan.requestCode);
    }
}
