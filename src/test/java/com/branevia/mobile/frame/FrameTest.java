/*
 * Checks the frame that IFActivity puts around its screens, using IFTermsActivity as a plain host:
 * title text, cart icon and badge, bottom bar and button, back handling and the no-internet
 * notice. Package-level helpers read the shown IFDialogue from the view tree, tap its first button
 * and read the latest toast's message; DialogsTest uses them as well. The last test checks drawing
 * pieces directly: BackgroundShape's paint alpha, the indeterminate bar's paint mode and
 * IFExtendingListView's height after its adapter is emptied and filled again. Private fields are
 * read by reflection.
 */
package com.branevia.mobile.frame;

import static com.branevia.mobile.TestSupport.text;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.activities.IFTransitTicketManagerActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.interfaces.InfoFirstIndeterminateBar;
import com.branevia.mobile.transit.utils.BackgroundShape;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.Cart;
import com.branevia.mobile.views.IFExtendingListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The title bar, bottom bar, back, cart icon and network notice every IF screen gets from IFActivity. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    /**
     * MODE_ACCEPTANCE true gives the layout with an accept button in the bottom bar; false gives
     * the title-bar-only layout.
     */
    private static IFTermsActivity terms(boolean acceptance) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IFTermsActivity.class);
        intent.putExtra(IFTermsActivity.MODE_ACCEPTANCE, acceptance);
        return Robolectric.buildActivity(IFTermsActivity.class, intent).setup().get();
    }

    /** The shown IFDialogue's title and message, or null while none shows. */
    static String[] dialogue(Activity a) {
        // The box is found by its tag under the content view, and a box that exists but is not
        // VISIBLE counts as none. The title comes from boxTitle and the message from child 0 of
        // the box's inner group.
        View box = a.findViewById(android.R.id.content).findViewWithTag("IFDialoguelayout");
        if (box == null || box.getVisibility() != View.VISIBLE) return null;
        return new String[]{text(a, R.id.boxTitle), ((TextView) box(a).getChildAt(0)).getText().toString()};
    }

    /** Taps the shown IFDialogue's first button. */
    static void tapDialogueButton(Activity a) {
        box(a).getChildAt(1).performClick();
    }

    /**
     * Goes two levels down from boxContainer's first child. dialogue reads the message at child 0
     * of this group and tapDialogueButton clicks child 1, so both depend on this exact nesting.
     */
    private static ViewGroup box(Activity a) {
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.boxContainer)).getChildAt(0)).getChildAt(0);
    }

    static String toast() {
        // Waits for a toast, then reads the text from its custom view's toast_message.
        TestSupport.await(() -> ShadowToast.getLatestToast());
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    @Test
    public void titleBarBackAndBottomButton() {
        TestSupport.server();
        TestSupport.launch();
        IFTermsActivity screen = terms(true);

        assertEquals(StringUtil.getString(R.string.tc_title), text(screen, R.id.info_first_titleBar_title));
        assertEquals(View.GONE, screen.findViewById(R.id.info_first_titleBar_right_icon).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.info_first_bottom_bar_menu).getVisibility());
        Button accept = screen.findViewById(R.id.info_first_bottom_bar_button);
        assertEquals(StringUtil.getString(R.string.tc_accept), accept.getText().toString());
        assertFalse(accept.isClickable());

        // Back in the title bar: the terms screen warns and leaves unaccepted.
        screen.findViewById(R.id.info_first_titleBar_left_icon).performClick();
        assertEquals(StringUtil.getString(R.string.tc_disclaimer), toast());
        // Leaving by back sets RESULT_CANCELED, so the caller sees the terms as not accepted.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // Title-bar-only style: no bottom bar at all.
        assertEquals(View.GONE, terms(false).findViewById(R.id.info_first_bottomBar).getVisibility());
    }

    @Test
    public void signedInCartIconShowsCountAndOpensCart() throws Exception {
        TestSupport.server();
        TestSupport.launch();
        TestSupport.signUp("5550101", "1234");
        // The count is set after sign-up and before the screen is built, so the badge shows 2 when
        // the screen opens.
        Cart.setCartCount(2);
        IFTermsActivity screen = terms(false);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.info_first_titleBar_right_icon).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.info_first_titleBar_right_icon_badge).getVisibility());
        assertEquals("2", text(screen, R.id.info_first_titleBar_right_icon_badge));

        screen.findViewById(R.id.info_first_titleBar_right_icon).performClick();
        Intent cart = TestSupport.nextStarted(screen);
        assertEquals(IFTransitCartActivity.class.getName(), cart.getComponent().getClassName());
        // The cart is asked to slide in, and fromTitleBar records where it was opened from.
        assertEquals(IFActivity.APPEAR_SLIDE, cart.getStringExtra(IFActivity.APPEARANCE));
        assertTrue(cart.getBooleanExtra("fromTitleBar", false));
    }

    @Test
    public void backClosesTheMenuThenTwiceLeavesTheDefaultPage() throws Exception {
        TestSupport.server();
        TestSupport.signUp("5550102", "1234");
        ApplicationSettings.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
        ApplicationSettings.setLandingPagePassed(RuntimeEnvironment.getApplication(), true);
        // The user is signed up and marked past the terms and landing page, so the ticket manager
        // counts as the default page when MenuTest builds it.
        IFTransitTicketManagerActivity page = MenuTest.defaultPage(IFTransitTicketManagerActivity.class).get();
        MenuTest.openMenu(page);
        page.onBackPressed();
        // Idling 300 ms lets the menu finish closing before isDeployed is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(page.getMenu().isDeployed());

        // With the menu closed, the first back only shows the exit warning and keeps the page; the
        // second back finishes it.
        page.onBackPressed();
        assertEquals(StringUtil.getString(R.string.info_first_back_exit_warning), toast());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void networkNoticeShowsWhileDisconnected() throws Exception {
        TestSupport.server();
        // A new process: the first IF screen registers the connectivity receiver.
        Field registered = IFActivity.class.getDeclaredField("networkChangeRequested");
        registered.setAccessible(true);
        // The flag is static, so it is set on the class with a null target. A true value left by
        // an earlier test would skip registration, and the broadcasts below would then change
        // nothing.
        registered.setBoolean(null, false);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // The connected network is saved so it can be restored at the end.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        IFTermsActivity screen = terms(false);
        View notice = screen.findViewById(R.id.info_first_titleBar_notice);
        assertEquals(View.GONE, notice.getVisibility());

        // A disconnected Wi-Fi network is made active and the connectivity broadcast is sent by
        // hand. The notice shows no_internet until the saved network is put back and broadcast
        // again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.await(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals(StringUtil.getString(R.string.no_internet), text(screen, R.id.info_first_titleBar_notice));

        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.await(() -> notice.getVisibility() == View.GONE);
    }

    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared on that
     * exact class and not on a superclass.
     */
    private static Object field(Object of, String name) throws Exception {
        Field f = of.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** Lays the view out and draws it, as the next frame would. */
    private static void frame(View view) {
        // Idling before the draw runs pending layout, and idling after it runs anything posted
        // during the draw. The 100 × 400 bitmap only supplies a canvas.
        shadowOf(Looper.getMainLooper()).idle();
        view.draw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void drawingPartsDrawWhatTheyAreGiven() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A background faded out, then back in.
        BackgroundShape shape = new BackgroundShape(Color.RED);
        shape.setAlpha(128);
        // Going 128, then 0, then 255 checks that the paint follows each value, including the
        // return from fully transparent.
        shape.setAlpha(0);
        assertEquals(0, ((Paint) field(shape, "backPainter")).getAlpha());
        shape.setAlpha(255);
        assertEquals(255, ((Paint) field(shape, "backPainter")).getAlpha());

        // A half transparent bar paints; it doesn't erase.
        InfoFirstIndeterminateBar bar = new InfoFirstIndeterminateBar(activity);
        // Alpha 0x80 is 128 of 255, so the colour is half transparent. The paint has no transfer
        // mode, so the bar blends over what is beneath it.
        bar.setPrimaryColor(0x80FF0000);
        assertNull(((Paint) field(bar, "primaryPaint")).getXfermode());

        // A list in a column, emptied and filled again, grows back to its row.
        ArrayAdapter<String> rows = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<>(List.of("a")));
        IFExtendingListView list = new IFExtendingListView(activity);
        // Padding of 10 top and bottom makes the empty list 20 pixels high; with one row it is 20
        // plus the row's height plus one divider height.
        list.setPadding(0, 10, 0, 10);
        list.setAdapter(rows);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(list);
        activity.setContentView(column);
        frame(list);
        rows.clear();
        // After each adapter change two frames run before the height is read, so a size requested
        // during the first frame takes effect in the second.
        frame(list);
        frame(list);
        assertEquals(20, list.getHeight());
        rows.add("b");
        frame(list);
        frame(list);
        assertEquals(1, list.getChildCount());
        assertEquals(20 + list.getChildAt(0).getHeight() + list.getDividerHeight(), list.getHeight());
    }
}
