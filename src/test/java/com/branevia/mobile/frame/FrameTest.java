package com.branevia.mobile.frame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.IFTransitCartActivity;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.Cart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The title bar, bottom bar, back, cart icon and network notice every IF screen gets from IFActivity. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    private static IFTermsActivity terms(boolean acceptance) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IFTermsActivity.class);
        intent.putExtra(IFTermsActivity.MODE_ACCEPTANCE, acceptance);
        return Robolectric.buildActivity(IFTermsActivity.class, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shown IFDialogue's title and message, or null while none shows. */
    static String[] dialogue(Activity a) {
        View box = a.findViewById(android.R.id.content).findViewWithTag("IFDialoguelayout");
        if (box == null || box.getVisibility() != View.VISIBLE) return null;
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.boxContainer)).getChildAt(0)).getChildAt(0);
        return new String[]{text(a, R.id.boxTitle), ((TextView) content.getChildAt(0)).getText().toString()};
    }

    /** Taps the shown IFDialogue's first button. */
    static void tapDialogueButton(Activity a) {
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.boxContainer)).getChildAt(0)).getChildAt(0);
        content.getChildAt(1).performClick();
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
        TestSupport.await(() -> ShadowToast.getLatestToast());
        assertEquals(StringUtil.getString(R.string.tc_disclaimer),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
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
        Cart.setCartCount(2);
        IFTermsActivity screen = terms(false);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.info_first_titleBar_right_icon).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.info_first_titleBar_right_icon_badge).getVisibility());
        assertEquals("2", text(screen, R.id.info_first_titleBar_right_icon_badge));

        screen.findViewById(R.id.info_first_titleBar_right_icon).performClick();
        Intent cart = TestSupport.nextStarted(screen);
        assertEquals(IFTransitCartActivity.class.getName(), cart.getComponent().getClassName());
        assertEquals(IFActivity.APPEAR_SLIDE, cart.getStringExtra(IFActivity.APPEARANCE));
        assertTrue(cart.getBooleanExtra("fromTitleBar", false));
    }

    @Test
    public void networkNoticeShowsWhileDisconnected() throws Exception {
        TestSupport.server();
        // A new process: the first IF screen registers the connectivity receiver.
        Field registered = IFActivity.class.getDeclaredField("networkChangeRequested");
        registered.setAccessible(true);
        registered.setBoolean(null, false);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        IFTermsActivity screen = terms(false);
        View notice = screen.findViewById(R.id.info_first_titleBar_notice);
        assertEquals(View.GONE, notice.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.await(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals(StringUtil.getString(R.string.no_internet), text(screen, R.id.info_first_titleBar_notice));

        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.await(() -> notice.getVisibility() == View.GONE);
    }
}
