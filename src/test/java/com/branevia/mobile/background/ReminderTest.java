/*
 * Checks the ticket-end reminders that the active-ticket screen arms through AlarmManager. Before
 * each test a signed-in parker has one ticket bought and started. Opening the IF screen loads that
 * ticket and arms alarms for ReminderReceiver, LogoutReceiver or both. The helpers find an alarm
 * by its receiver class, fire it the way Android would and check its trigger time within a window.
 * The tests check the reminder notification and its sound, the switch that turns the sound off,
 * and when the lock-screen alert starts.
 */
package com.branevia.mobile.background;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTransitSessionActivity;
import com.branevia.mobile.api.API;
import com.branevia.mobile.services.LockScreenAlert;
import com.branevia.mobile.services.LogoutReceiver;
import com.branevia.mobile.services.ReminderReceiver;
import com.branevia.mobile.utils.ApplicationSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The session key from signUp, which the second test needs to change the parker's settings.
     */
    private String key;

    @Before
    public void activeTicket() throws Exception {
        TestSupport.server();
        TestSupport.launch();
        key = TestSupport.signUp("7045550177", "9090");
        // One started ticket is on the account, so the screen has an active ticket to arm alarms
        // for.
        TestSupport.buyTickets(key, "11", 1, true);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm armed for a receiver, or null. */
    static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Matches each scheduled alarm by the class named in its saved intent's component and
        // returns the first match, or null if no alarm targets that receiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) return alarm;
        }
        return null;
    }

    /** Android's delivery of the alarm when it goes off. */
    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Sends the pending intent directly, whatever its trigger time, and then idles the main
        // looper so the receiver runs before the test checks anything.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Armed for the given minutes ahead, give or take a minute, at some point from armedFrom until now: the looper's clock runs on while the test waits. */
    static void assertArmedFor(long minutes, long armedFrom, ShadowAlarmManager.ScheduledAlarm alarm) {
        // The lower bound uses the time before the screen opened and allows one minute less. For
        // 85 minutes the trigger must be later than armedFrom plus 5,040,000 ms.
        assertTrue(alarm.triggerAtTime > armedFrom + (minutes - 1) * 60000L);
        // The upper bound uses the current time, so for 85 minutes the trigger must be no later
        // than the time now plus 5,100,000 ms.
        assertTrue(alarm.triggerAtTime <= SystemClock.elapsedRealtime() + minutes * 60000L);
    }

    private Notification reminderShown() {
        // The reminder and the end-of-ticket notice both post under notification id 1.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void reminderBeforeTheEndNotifiesWithSoundWhenEnabledAndOpensTheAlert() throws Exception {
        // the active-ticket screen loads the started ticket, which arms the reminders
        long armedFrom = SystemClock.elapsedRealtime();
        Robolectric.buildActivity(IFTransitSessionActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm reminder = TestSupport.await(() -> alarmFor(ReminderReceiver.class));
        // the operator's 5 minutes before the 90-minute ticket ends
        assertArmedFor(85, armedFrom, reminder);

        fire(reminder);
        // The notification is posted after the receiver runs, so the test waits for it to appear.
        assertEquals("Ticket Reminder", TestSupport.await(() -> reminderShown()).extras.getString(Notification.EXTRA_TITLE));
        // the operator's own sound, from the app's raw resources
        assertEquals("android.resource://com.branevia.mobile/" + R.raw.reminder_tone, reminderShown().sound.toString());
        // The reminder also starts LockScreenAlert, although this test never locks the keyguard.
        assertEquals(LockScreenAlert.class.getName(), TestSupport.await(() -> shadowOf(app).getNextStartedActivity()).getComponent().getClassName());

        ApplicationSettings.enableReminderSound(app, false);
        // With the sound turned off, the same reminder fires again and replaces the notification
        // under id 1, and the new one carries no sound.
        fire(reminder);
        TestSupport.await(() -> reminderShown().sound == null);
    }

    @Test
    public void withoutRemindersOnlyTheEndIsNoticedWithTheAlertWhenLocked() throws Exception {
        // After this settings change the screen arms only the LogoutReceiver alarm, as the
        // assertNull below shows.
        API.updateOtherSettings(ApplicationSettings.getParkerId(app), false, false, true, key);
        long armedFrom = SystemClock.elapsedRealtime();
        Robolectric.buildActivity(IFTransitSessionActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm end = TestSupport.await(() -> alarmFor(LogoutReceiver.class));
        assertNull(alarmFor(ReminderReceiver.class));
        // The end alarm is armed for the ticket's full 90 minutes.
        assertArmedFor(90, armedFrom, end);

        fire(end);
        TestSupport.await(() -> reminderShown());
        // With the keyguard unlocked, the end of the ticket only posts a notification and starts
        // no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        // This makes KeyguardManager report restricted input mode, which is what the receiver sees
        // as a locked screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        fire(end);
        Intent alert = TestSupport.await(() -> shadowOf(app).getNextStartedActivity());
        // The alert is built from the very intent the receiver started, so it gets the same
        // extras.
        Robolectric.buildActivity(LockScreenAlert.class, alert).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your ticket is about to expire.", shadowOf(dialog).getMessage().toString());
    }
}
