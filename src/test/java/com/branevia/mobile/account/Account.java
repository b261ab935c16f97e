/*
 * Shared helpers for the account screen tests, meant to be called from a Robolectric test after
 * signedIn. signedIn clears StringUtil's cached context, starts the stub server, launches the app
 * and signs up, so the parker id and session key it stores are there for the other helpers.
 * fromMenu hosts the real side menu in a bare activity, clicks the item whose localized title
 * matches, checks the screen it starts and builds that screen from the same intent. server, toast
 * and inDialogue then read results from the server, the latest toast and the open dialogue.
 */
package com.branevia.mobile.account;

import static com.branevia.mobile.TestSupport.find;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.api.API;
import com.branevia.mobile.fragments.menu.InfoFirstMenuFragment;
import com.branevia.mobile.fragments.menu.InfoFirstMenuItem;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** What the account screens' tests share: a signed-in parker, the side menu, toasts, dialogues. */
final class Account {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private Account() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app started from its launcher, with a new parker signed up and in; the parker id. */
    static String signedIn(String phone) throws Exception {
        // StringUtil keeps the context of the JVM's first test application in a static field.
        Field context = StringUtil.class.getDeclaredField("context");
        context.setAccessible(true);
        // Clearing the cached context before launch means nothing in this test reads strings
        // through an earlier test's application.
        context.set(null, null);
        // The server must be up before launch, since launching and signing up both call it.
        TestSupport.server();
        TestSupport.launch();
        TestSupport.signUp(phone, "1234");
        // Read after signUp, which leaves the new parker's id in ApplicationSettings.
        return ApplicationSettings.getParkerId(app());
    }

    /** Changes one of the operator's settings as the splash screen stored them. */
    static void operator(String key, Object value) throws Exception {
        // Parses the whole stored settings object and writes it back, so other keys are kept and
        // an existing key is replaced.
        JSONObject settings = new JSONObject(ApplicationSettings.getOperatorSettings(app()));
        settings.put(key, value);
        ApplicationSettings.setOperatorSettings(app(), settings.toString());
    }

    /** Taps the side menu's item with this title and starts the screen it opens. */
    static <T extends Activity> T fromMenu(int title, Class<T> screen) {
        // A bare activity that only hosts the menu fragment and records the intent the click
        // starts.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InfoFirstMenuFragment<?> menu = new InfoFirstMenuFragment<>();
        // commitNow attaches the fragment at once, so its view exists for reload and findViewById
        // below.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, menu).commitNow();
        menu.reload(host);
        ListView items = menu.getView().findViewById(R.id.menuList);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Matches on the localized title, so the check follows the current language; the first
            // matching item wins.
            if (StringUtil.getString(title).equals(((InfoFirstMenuItem) items.getAdapter().getItem(i)).getTitle())) {
                items.performItemClick(null, i, i);
                Intent intent = TestSupport.nextStarted(host);
                // Fails the test if the item opens a different screen than the caller expects.
                assertEquals(screen.getName(), intent.getComponent().getClassName());
                // Built from the started intent so any extras the menu set reach the screen.
                return Robolectric.buildActivity(screen, intent).setup().get();
            }
        }
        // fail throws, so the return below is never reached.
        fail("no menu item " + StringUtil.getString(title));
        return null;
    }

    /** The account as the server keeps it, read with the app's own call. */
    static JSONObject server() throws Exception {
        // Uses the session stored at sign-in and returns only the response's data object.
        return API.getAccountInfo(ApplicationSettings.getParkerId(app()), ApplicationSettings.getSessionKey(app()))
                .response.getJSONObject("data");
    }

    /** The text of the last toast shown, once one shows. */
    static String toast() {
        // Waits until any toast has shown, then reads its message from the app's own toast layout.
        return ((TextView) TestSupport.await(ShadowToast::getLatestToast).getView().findViewById(R.id.toast_message))
                .getText().toString();
    }

    /** The first view of this type in the content of the IFDialogue shown over the screen. */
    static <V extends View> V inDialogue(Activity screen, Class<V> type) {
        // boxContainer holds the dialogue's content; find returns the first view of the type
        // inside it.
        return find(screen.findViewById(R.id.boxContainer), type);
    }
}
