/*
 * Checks how a push message is shown to a signed-in parker. The parker signs in through AuthUtils,
 * and the test waits until the push token is registered. It then delivers pushes to
 * PNotificationReceiver the way the messaging service would. While the IF screen is paused, a push
 * becomes a system notification, and its text appears on the screen once the screen resumes. While
 * the screen is in the foreground, a push appears on the screen directly and no notification is
 * posted. The helper shows searches the view tree for a visible text.
 */
package com.branevia.mobile.background;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.api.AuthCallback;
import com.branevia.mobile.services.PNotificationReceiver;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.auth.AuthUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers a push as the messaging service gets it. */
    private static void push(String title, String message) {
        // The extras carry the sender, the title and the message under the keys that
        // PNotificationReceiver reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PNotificationReceiver.class)
                .putExtra("from", "operator").putExtra("ppnotification_title", title).putExtra("ppnotification", message);
        // Creates the service and delivers one start command with flags 0 and start id 1, which is
        // how a single push arrives.
        Robolectric.buildService(PNotificationReceiver.class, intent).create().startCommand(0, 1);
    }

    /**
     * Searches the tree depth first for a TextView whose text equals the given text exactly. A
     * view that is not VISIBLE is skipped together with all its children, so text under a hidden
     * container does not count.
     */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        // The instanceof check is part of the loop condition, so for a plain view the loop never
        // runs and the search falls through to false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void signedInPushShowsOnTheScreenOrAsNotificationThenOnTheNextScreen() throws Exception {
        TestSupport.server();
        TestSupport.signUp("7045550166", "1212");
        // A bare Activity is enough context for AuthUtils. The callbacks are left empty because
        // the test waits on the push registration instead.
        Activity signIn = Robolectric.buildActivity(Activity.class).setup().get();
        new AuthUtils(signIn).authenticate(new AuthCallback<APIResponse>() {
            @Override
            public void onSuccess(APIResponse response) {
            }

            @Override
            public void onFailure(APIResponse response) {
            }
        }, "1212");
        // the sign-in registers this install's push token with the server
        TestSupport.await(() -> ApplicationSettings.isPushIdRegistered(signIn));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        // setup brings the screen to resumed, and pausing it puts it in the background.
        ActivityController<IFTransitSessionActivity> screen = Robolectric.buildActivity(IFTransitSessionActivity.class).setup();
        screen.pause();
        push("Service change", "Route 5 is detoured today");
        Notification shown = notifications.getNotification(PNotificationReceiver.NOTIFICATION_ID);
        assertEquals("Service change", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Route 5 is detoured today", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        View content = screen.get().getWindow().getDecorView();
        // While the screen is paused, the push is only a notification and its text is not on the
        // screen.
        assertFalse(shows(content, "Route 5 is detoured today"));
        screen.resume();
        // Resuming the screen shows the pending message on the screen as well.
        assertTrue(shows(content, "Route 5 is detoured today"));

        // Cancelling all notifications first means the size check below counts only what the
        // second push posts.
        manager.cancelAll();
        push("Fares", "New fares from Monday");
        assertTrue(shows(content, "New fares from Monday"));
        // A push that arrives while the screen is resumed appears on the screen and posts no
        // notification at all.
        assertEquals(0, notifications.size());
    }
}
