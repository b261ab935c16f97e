/*
 * Sets up wallet test state through the same API calls the screens make, not through the screens:
 * sign up, save a card, buy a wallet, then read the wallet back. Parker holds the cached payment
 * info. Each writer calls invalidatePaymentInfo before looking up with true, while cached passes
 * false to see what the screens stored. settled lets tests wait for the detail screen's background
 * saves to end.
 */
package com.branevia.mobile.wallet;

import android.content.Context;
import android.content.Intent;

import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFZoneCashDetailActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Parker;
import com.branevia.mobile.utils.PaymentCard;
import com.branevia.mobile.utils.ZoneCashAccount;

import java.util.Arrays;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the wallet tests share: a signed-in parker with a card, wallets bought through the API, finding views. */
final class Wallets {

    /** the offers of stubdata/zonecash_offers.json: an amount offer ($10..$50 in $5 steps) and a package (pay $45, get $50, one per parker) */
    static final String RELOAD = "1";
    static final String BONUS = "2";

    private Wallets() {
    }

    /** The app started, a new parker signed in, and a card saved; returns the card. */
    static PaymentCard signedInWithCard() throws Exception {
        // Order matters: server, launch, then sign-up, since addCard reads the session key, parker
        // id and verification key from ApplicationSettings.
        TestSupport.server();
        TestSupport.launch();
        TestSupport.signUp("5550001111", "1234");
        return addCard("4111111111111111", "Work card");
    }

    /** Saves a card the way the card screen does: a token, the card store, then savePaymentCard. */
    static PaymentCard addCard(String number, String name) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String sk = ApplicationSettings.getSessionKey(c);
        // Takes the first token from the answer. The card store then gives back the card hash and
        // card type that savePaymentCard needs.
        String token = API.getPciTokens("1", sk).response.getJSONObject("data").getJSONArray("tokens").getString(0);
        JSONObject stored = API.savePaymentCardToCardStore(number, token, sk).response.getJSONObject("data");
        // The last four digits are cut from the number, for example "1111" from the default card;
        // every other field is a fixed value.
        JSONObject saved = API.savePaymentCard(ApplicationSettings.getParkerId(c), stored.getString("cardhash"), "12", "2030",
                stored.getString("cardtype"), number.substring(number.length() - 4), "28202", "123", "Pat Rider", "1 Main St", "",
                "Charlotte", "NC", false, false, name, sk, ApplicationSettings.getVerificationKey(c), true).response.getJSONObject("data");
        // Clears the cached payment info so the lookup with true fetches a list that includes the
        // new card.
        Parker.invalidatePaymentInfo();
        return Parker.getCardByID(saved.getString("cardid"), true);
    }

    /** Buys a wallet under the offer with the card, as the offer screen does, and returns it as the app holds it. */
    static ZoneCashAccount buy(String offerId, PaymentCard card) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject data = API.acceptZoneCashOffer(ApplicationSettings.getParkerId(c), offerId,
                ApplicationSettings.getSessionKey(c), card.getId()).response.getJSONObject("data");
        Parker.invalidatePaymentInfo();
        // The new wallet's id is read from the answer and looked up after the cache is cleared, so
        // the returned wallet holds its starting balance.
        return Parker.getZoneCashAccountByID(data.getString("zoneCashId"), true);
    }

    /** The wallet as the server now has it (through getParkerStatus, as the app reloads it). */
    static ZoneCashAccount reload(String zoneCashId) {
        Parker.invalidatePaymentInfo();
        return Parker.getZoneCashAccountByID(zoneCashId, true);
    }

    /** The wallet as the app's cache holds it (what the screens stored from the server's answers). */
    static ZoneCashAccount cached(String zoneCashId) {
        return Parker.getZoneCashAccountByID(zoneCashId, false);
    }

    /** Opens the detail screen for the wallet. */
    static IFZoneCashDetailActivity openDetail(ZoneCashAccount wallet) {
        // The wallet goes into the "zonecash" extra as the string its toString gives.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), IFZoneCashDetailActivity.class).putExtra("zonecash", wallet.toString());
        return Robolectric.buildActivity(IFZoneCashDetailActivity.class, open).setup().get();
    }

    /**
     * Waits until no thread runs the wallet screen's code: its saves run on threads of their own,
     * and an answer that comes late overwrites the wallet the screen shows.
     */
    static void settled() {
        // Looks through every live thread's stack for a frame whose class name begins with the
        // activity's name. Inner and anonymous classes such as IFZoneCashDetailActivity$2 match by
        // that prefix. It waits until no thread has such a frame.
        TestSupport.await(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(IFZoneCashDetailActivity.class.getName()))));
    }
}
