/*
 * Tests call server() first, then reach the landing page with launch() or get a session key
 * straight from the API with signUp(), which buyTickets can spend. The app works on background
 * threads that post back to the main looper, so every wait here runs that looper against a
 * 10-second wall-clock deadline. The view helpers then search the drawn hierarchy by text or by
 * class.
 */
package com.branevia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ListView;
import android.view.ViewGroup;
import android.view.View;

import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.activities.SplashActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.services.GPSService;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.auth.AuthUtils;
import com.branevia.stubserver.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the stand-in server, waiting on the app's threads, the start, a sign-in. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the stand-in server once per JVM and forgets what earlier tests did there; binding
     * to the GPS service reaches the real service, as on a device.
     */
    public static void server() {
        StubServer.start();
        StubServer.reset();
        // Registering the binder of a set-up GPSService under its component name is what makes the
        // app's bindService for that component receive it.
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), GPSService.class);
        IBinder binder = Robolectric.setupService(GPSService.class).onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
    }

    /** Runs the main looper until the condition gives a non-null, non-false value (10 s at most). */
    public static <T> T await(Callable<T> condition) {
        // Each pass idles the looper, tests the condition, then sleeps 20 ms so background threads
        // can post, giving about 500 passes in all.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                // Boolean.FALSE and null keep it waiting, so a Callable<Intent> waits until an
                // intent appears and a Callable<Boolean> waits until true.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception from the condition or the sleep fails the test at once, with no retry.
            throw new AssertionError(e);
        }
        // fail always throws, so the return below is never reached.
        fail("timed out waiting");
        return null;
    }

    /** Runs the main looper a task at a time until the condition holds (10 s at most): idling never ends while a loader bounces. */
    public static void stepUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // There is no idle() and no sleep: runOneTask runs only the next queued task, so a
            // loader that reposts itself cannot keep the wait from testing the condition.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** The next activity the given one started, waiting for the app's threads to start it. */
    public static Intent nextStarted(final Activity from) {
        return await(new Callable<Intent>() {
            @Override
            public Intent call() {
                // getNextStartedActivity removes the intent it returns, so each call gives the
                // following start, and a null result keeps await looping until one exists.
                return shadowOf(from).getNextStartedActivity();
            }
        });
    }

    /**
     * Starts the app from its launcher as Android would: the splash screen loads the operator's
     * settings and strings from the server and opens the landing page, whose intent is returned.
     */
    public static Intent launch() {
        // setup() takes the splash screen through creation to a resumed, visible state, which
        // starts its loading.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent landing = nextStarted(splash);
        assertEquals(LandingPageActivity.class.getName(), landing.getComponent().getClassName());
        return landing;
    }

    /**
     * Runs check with the server strings the start stored changed as a strings update would: key
     * set to value, or gone for null. The stored strings are put back after.
     */
    public static void withServerString(String key, String value, Runnable check) throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        String stored = ApplicationSettings.getServerStrings(app);
        // StringUtil keeps the context of the JVM's first test application in a static field.
        Field context = StringUtil.class.getDeclaredField("context");
        // The field is private; pointing it at this test's application makes createServerStrings
        // read the strings stored just below.
        context.setAccessible(true);
        Object first = context.get(null);
        context.set(null, app);
        // Needs launch() to have stored the strings first: a null or non-JSON value makes the
        // JSONObject constructor throw.
        ApplicationSettings.setServerStrings(app, new JSONObject(stored).put(key, value).toString());
        StringUtil.createServerStrings();
        try {
            check.run();
        } finally {
            ApplicationSettings.setServerStrings(app, stored);
            StringUtil.createServerStrings();
            context.set(null, first);
        }
    }

    /** The code the stand-in "sent" to a phone number or email address. */
    public static String codeSentTo(String phoneOrEmail) {
        // Takes the first run of three or more digits in the last message to that address, e.g.
        // "Your code is 4821" gives "4821"; with no such run, group throws IllegalStateException.
        Matcher m = Pattern.compile("(\\d{3,})").matcher(StubServer.lastMessage(phoneOrEmail));
        m.find();
        return m.group(1);
    }

    /**
     * Signs a new parker up with a phone number and PIN through the app's own API and AuthUtils,
     * storing what the sign-in screens store, and returns the session key.
     */
    public static String signUp(String phone, String pin) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationSettings.setPhonePrefix(activity, "+1");
        ApplicationSettings.setPhoneNumber(activity, phone);
        // These calls must run in this order, because each later step uses the code, key or parker
        // id that an earlier one produced or stored.
        API.startVerification(API.VerificationMethod.SMS, "+1", phone, null);
        APIResponse verified = API.verifyCode(phone, codeSentTo(phone), null);
        ApplicationSettings.setVerificationKey(activity, verified.response.getJSONObject("data").getString("ppverifiedparker"));
        JSONObject saved = API.saveParker("+1", phone, null, pin, true, null,
                ApplicationSettings.getVerificationKey(activity)).response;
        // verifyPin reads the parker id back from ApplicationSettings, so it has to come after
        // this call.
        AuthUtils.setCredentialsPostVerification(saved.getJSONObject("data"), activity);
        ApplicationSettings.setUserPin(activity, pin);
        APIResponse session = API.verifyPin(ApplicationSettings.getParkerId(activity), pin, null,
                ApplicationSettings.getVerificationKey(activity), false);
        String key = session.response.getJSONObject("data").getString("ppsessiondata");
        ApplicationSettings.setSessionKey(RuntimeEnvironment.getApplication(), key);
        return key;
    }

    /**
     * The signed-in parker buys number tickets of the operator's ticket ticketId through the
     * stand-in's purchase, paid by a free-ride validation code; useNow starts them at once.
     */
    public static void buyTickets(String sessionKey, String ticketId, int number, boolean useNow) {
        HashMap<String, String> params = new HashMap<>();
        // Built by hand, e.g. ticketId "T1" and number 2 give [{"id":"T1","number":2}]; ticketId
        // is not escaped, so it must contain no quote.
        params.put("billedtickets", "[{\"id\":\"" + ticketId + "\",\"number\":" + number + "}]");
        params.put("billingtype_id", "3");
        params.put("validationcode", "RIDEFREE");
        params.put("usenow", useNow ? "1" : "0");
        // optInt gives 0 for a missing status, which fails the assertion just as an error status
        // does.
        assertEquals(200, API.callApiFunction("transit/purchasetickets", params, sessionKey).response.optInt("status"));
    }

    /** The text of the TextView id under parent. */
    public static String text(View parent, int id) {
        // Throws ClassCastException when id is not a TextView and NullPointerException when no
        // such view exists.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Row position of the list as the list draws it, once it has that many rows. */
    public static View row(final ListView list, final int position) {
        // getView with no recycled view builds a fresh row as the list would draw it, without the
        // list being laid out.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks the shown view (e.g. a dialogue's button) whose text is text. */
    public static void click(Activity activity, String text) {
        // Only shown views match and the first in depth-first order wins, so a hidden view with
        // the same text is never clicked.
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no view shows " + text);
        v.performClick();
    }

    /** Fails unless v is laid out with a height, wholly within the screen. */
    public static void assertOnScreen(View v) {
        // Idles first so pending layout runs before position and height are read, all in pixels.
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        int screen = v.getResources().getDisplayMetrics().heightPixels;
        assertTrue("height " + v.getHeight() + " at " + at[1] + " of " + screen,
                v.getHeight() > 0 && at[1] >= 0 && at[1] + v.getHeight() <= screen);
    }

    /** The shown TextView under v whose text is text, or null. */
    public static View find(View v, String text) {
        // contentEquals compares the characters, so styled text matches too; isShown also requires
        // every ancestor to be visible.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The first view of the given class under root, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts, and so does a subclass of type, since isInstance is used.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
