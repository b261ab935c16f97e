/*
 * Keeps a local cache of the parker's account state, fetched from the parker-status API, in a
 * SecurePreferences store, and schedules the alarms for transit-session expiry. refresh calls the
 * server when a validity flag is unset. update wipes the store, and load then writes each field,
 * the serialized session, card and zone-cash arrays, the three validity flags and a load
 * timestamp, and re-arms the alarms. Most getters call refresh first with the flag for their
 * group, so invalidating a group sends its next read to the server. refreshSessionExpAlarm
 * subtracts the time since the last load from each active session's remaining time, and
 * setAlarmToInvoke schedules the invalidate, reminder and logout broadcasts; InvalidateParker,
 * fired at expiry, recomputes from the cache and notifies the current page.
 */
package com.branevia.mobile.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.activities.IFActivity;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.models.ParkerStatus;
import com.branevia.mobile.models.TransitSession;
import com.branevia.mobile.services.LogoutReceiver;
import com.branevia.mobile.services.ReminderReceiver;

import java.util.HashMap;

import org.json.JSONObject;

public class Parker {

    private static final String SETTINGS_NAME = "BraneViaParker";

    private static final String CACHED_TIME = "CACHED_TIME";
    private static final String PARKER_PROFILE_INFO_VALID = "PARKER_PROFILE_INFO_VALID";
    private static final String PARKER_PAYMENT_INFO_VALID = "PARKER_PAYMENT_INFO_VALID";
    private static final String PARKER_SESSION_INFO_VALID = "PARKER_SESSION_INFO_VALID";

    private static final String PARKER_HAS_PAYMENT_CARD = "PARKER_HAS_PAYMENT_CARD";
    private static final String PARKER_SESSION_ACTIVE_COUNT = "PARKER_SESSION_ACTIVE_COUNT";
    private static final String PARKER_SESSION_INACTIVE_COUNT = "PARKER_SESSION_INACTIVE_COUNT";

    /**
     * Wall-clock millis of the last load in this process; 0 means unknown, in which case
     * getCachedDuration reads it back from CACHED_TIME.
     */
    private static long lastLoaded = 0;

    /**
     * Refreshes info from the server when refreshFilter is null or the validity flag it names is not set.
     * One refresh at a time: a second caller waits, then finds the flag set by the first.
     */
    public static synchronized void refresh(String refreshFilter) {

        if (refreshFilter == null || getBoolean(refreshFilter) == false) {
            Context context = TransitApplication.getCustomAppContext();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("parkerid", ApplicationSettings.getParkerId(context));
            params.put("operatorid", Integer.toString(ApplicationSettings.getOperatorId(context)));

            APIResponse response = API.getParkerStatus(params, ApplicationSettings.getSessionKey(context), ApplicationSettings.getVerificationKey(context));

            // A failed request or a missing body is only logged: the cache is unchanged, and the
            // still-unset flag makes the next getter try again.
            if (response.status != APIResponse.RequestStatus.SUCCESS || response.response == null) {
                PLog.e("Parker", "Call to parker status failed!");
            } else {
                final int status = response.response.optInt("status");
                // Only 200 and 302 count as success; any other status is dropped without a log,
                // with the same effect as a failure.
                if(status == 200 || status == 302) {
                    JSONObject data = response.response.optJSONObject("data");
                    update(data);
                }
            }
        }
    }

    /**
     * Rewrites data in Cache from the Data object, which is parsed as a ParkerStatus.
     */
    public static void update(JSONObject data) {
        // A null data object leaves the cache untouched.
        if (data != null) {
            // clear removes every key, including the flags, the card flag and the session counts,
            // so anything the new status lacks ends up absent rather than stale. For example, an
            // empty session list leaves no transit key, and getSessions then returns null.
            clear();
            Gson gson = IFToolBox.newGson();
            ParkerStatus parkerStatus = gson.fromJson(data.toString(), ParkerStatus.class);
            load(parkerStatus);
        }
    }

    /**
     * The order matters: refreshSessionExpAlarm runs last because it relies on lastLoaded being
     * set just before it and on sendreminder already being stored, which setAlarmToInvoke reads.
     */
    private static void load(ParkerStatus parkerStatus) {

        setMinVersion(parkerStatus.getMinVersion());
        setHasEmailAddress(parkerStatus.hasEmailAddress());
        setSendReminder(parkerStatus.shallSendReminder());
        setEnableReceipt(parkerStatus.shallEmailReceipt());
        setHasProfileInfo(parkerStatus.hasProfileInfo());
        setFirstName(parkerStatus.getFirstName());
        setLastName(parkerStatus.getLastName());
        setEmailAddress(parkerStatus.getEmailAddress());
        setPaypalApproved(parkerStatus.isPaypalApproved());

        Gson gson = IFToolBox.newGson();

        storeTransitSessions(gson, parkerStatus.getTransitSessions());
        storePaymentsMethod(gson, parkerStatus.getPaymentMethods());

        Parker.putKey(PARKER_PROFILE_INFO_VALID, true);
        Parker.putKey(PARKER_PAYMENT_INFO_VALID, true);
        Parker.putKey(PARKER_SESSION_INFO_VALID, true);

        // Set just before the alarm step, so the elapsed time it computes is near zero and session
        // remaining times are used almost as received.
        lastLoaded = System.currentTimeMillis();
        // getCachedDuration parses the first '|'-separated field of this value as millis when the
        // static field is 0, as it is after a process restart.
        Parker.putKey(CACHED_TIME, IFToolBox.getLastLoadMeta());

        refreshSessionExpAlarm(parkerStatus.getTransitSessions());
    }

    /**
     * A null or empty array writes nothing, so after the clear in update the transit key stays
     * absent.
     */
    public static void storeTransitSessions(Gson gson, TransitSession[] transitSession) {

        if (transitSession != null && transitSession.length != 0) {
            Parker.putKey("transit", gson.toJson(transitSession, TransitSession[].class));
        }
    }

    /**
     * Writes cards and zone-cash accounts and marks payment info valid; a null methods object
     * writes none of these.
     */
    public static void storePaymentsMethod(Gson gson, ParkerStatus.PaymentMethods paymentMethods) {
        if (paymentMethods != null) {
            storePaymentCards(gson, paymentMethods.getCards());
            storeZoneCashAccounts(gson, paymentMethods.getZonecash());

            Parker.putKey(PARKER_PAYMENT_INFO_VALID, true);
        }
    }

    /**
     * Keeps the card flag in step with the stored array: null or empty cards set it false and
     * store null under card.
     */
    public static void storePaymentCards(Gson gson, PaymentCard[] cards) {
        if (cards != null && cards.length != 0) {
            setParkerHasPaymentCard(true);
            Parker.putKey("card", gson.toJson(cards, PaymentCard[].class));
        } else {
            setParkerHasPaymentCard(false);
            Parker.putKey("card", null);
        }
    }

    public static void storeZoneCashAccounts(Gson gson, ZoneCashAccount[] zoneCashAccount) {
        if (zoneCashAccount != null && zoneCashAccount.length != 0) {
            Parker.putKey("zonecash", gson.toJson(zoneCashAccount, ZoneCashAccount[].class));
        } else {
            Parker.putKey("zonecash", null);
        }
    }

    /**
     * A new SecurePreferences instance over the same named store is opened for every read and
     * write, using the application context.
     */
    private static SecurePreferences getSecurePreferences() {
        Context context = TransitApplication.getCustomAppContext();
        return new SecurePreferences(context, SETTINGS_NAME, "SECURE_PREFERENCES_KEY_PLACEHOLDER", true);
    }

    /**
     * Stores a cached value
     */
    private static void putKey(String key, Object value) {
        // Every value is kept as a string: booleans become "true" or "false" and numbers their
        // decimal text, which getBoolean and the count getters parse back; null is passed through
        // as null.
        getSecurePreferences().put(key, value == null ? null : String.valueOf(value));
    }

    /**
     * Boolean fetcher
     */
    private static boolean getBoolean(String key) {
        // An absent key reads as "false"; parseBoolean gives true only for "true" in any letter
        // case, so any other stored text reads as false.
        return Boolean.parseBoolean(getSecurePreferences().getString(key, "false"));
    }

    /**
     * String fetcher
     */
    private static String getString(String key) {
        return getSecurePreferences().getString(key, null);
    }

    /**
     * @return boolean True if the ProfileInfo for Parker is still valid
     */
    public static boolean isProfileInfoValid() {
        return getBoolean(PARKER_PROFILE_INFO_VALID);
    }

    public static void invalidateProfileInfo() {
        Parker.putKey(PARKER_PROFILE_INFO_VALID, false);
    }

    /**
     * @return boolean True if the PaymentInfo for Parker is still valid
     */
    public static boolean isPaymentInfoValid() {
        return getBoolean(PARKER_PAYMENT_INFO_VALID);
    }

    public static void invalidatePaymentInfo() {
        Parker.putKey(PARKER_PAYMENT_INFO_VALID, false);
    }

    /**
     * @return boolean True if the SessionInfo for Parker is still valid
     */
    public static boolean isSessionInfoValid() {
        return getBoolean(PARKER_SESSION_INFO_VALID);
    }

    public static void invalidateSessionInfo() {
        Parker.putKey(PARKER_SESSION_INFO_VALID, false);
    }

    /**
     * Marks all three groups stale without deleting data; the next getter of any group triggers
     * one fetch, whose load sets all three flags again.
     */
    public static void invalidate() {
        invalidateProfileInfo();
        invalidatePaymentInfo();
        invalidateSessionInfo();
    }

    public static void clear() {
        getSecurePreferences().clear ();
    }

    /**
     * Reads the cache only, with no refresh; null when nothing was loaded.
     */
    public static String getMinVersion() {
        return getString("minversion");
    }

    public static void setMinVersion(String minVersion) {
        Parker.putKey("minversion", minVersion);
    }

    /**
     * Each profile getter first refreshes when the profile flag is unset, then reads the cache, so
     * a failed refresh returns the old or absent value.
     */
    public static boolean hasEmailAddress() {
        refresh(PARKER_PROFILE_INFO_VALID);
        return getBoolean("hasemailaddress");
    }

    public static void setHasEmailAddress(boolean hasEmailAddress) {
        Parker.putKey("hasemailaddress", hasEmailAddress);
    }

    public static boolean shallSendReminder() {
        refresh(PARKER_PROFILE_INFO_VALID);
        return getBoolean("sendreminder");
    }

    public static void setSendReminder(boolean sendReminder) {
        Parker.putKey("sendreminder", sendReminder);
    }

    public static boolean shallEmailReceipt() {
        refresh(PARKER_PROFILE_INFO_VALID);
        return getBoolean("enablereceipt");
    }

    public static void setEnableReceipt(boolean enableReceipt) {
        Parker.putKey("enablereceipt", enableReceipt);
    }

    public static boolean hasProfileInfo() {
        refresh(PARKER_PROFILE_INFO_VALID);
        return getBoolean("hasprofileinfo");
    }

    public static void setHasProfileInfo(boolean hasProfileInfo) {
        Parker.putKey("hasprofileinfo", hasProfileInfo);
    }

    public static String getFirstName() {
        refresh(PARKER_PROFILE_INFO_VALID);
        return getString("firstname");
    }

    public static void setFirstName(String firstName) {
        Parker.putKey("firstname", firstName);
    }

    public static String getLastName() {
        refresh(PARKER_PROFILE_INFO_VALID);
        return getString("lastname");
    }

    public static void setLastName(String lastName) {
        Parker.putKey("lastname", lastName);
    }

    public static String getEmailAddress() {
        refresh(PARKER_PROFILE_INFO_VALID);
        return getString("emailaddress");
    }

    public static void setEmailAddress(String emailAddress) {
        Parker.putKey("emailaddress", emailAddress);
    }

    /**
     * No refresh here: the value is only as current as the last storePaymentCards call.
     */
    public static boolean parkerHasPaymentCard() {
        return getBoolean(PARKER_HAS_PAYMENT_CARD);
    }

    public static void setParkerHasPaymentCard(boolean hasCard) {
        Parker.putKey(PARKER_HAS_PAYMENT_CARD, hasCard);
    }

    /**
     * Stored by load together with the profile fields, but gated on the payment flag.
     */
    public static boolean isPaypalApproved() {
        refresh(PARKER_PAYMENT_INFO_VALID);
        return getBoolean("paypalapproved");
    }

    public static void setPaypalApproved(boolean paypalApproved) {
        Parker.putKey("paypalapproved", paypalApproved);
    }

    public static void setActiveSessionCount(int number) {
        Parker.putKey(PARKER_SESSION_ACTIVE_COUNT, String.valueOf(number));
    }

    /**
     * A missing count reads as 0; the counts are written by refreshSessionExpAlarm.
     */
    public static int getActiveSessionCount() {
        return Integer.parseInt(getSecurePreferences().getString(PARKER_SESSION_ACTIVE_COUNT, "0"));
    }

    public static void setInactiveSessionCount(int number) {
        Parker.putKey(PARKER_SESSION_INACTIVE_COUNT, String.valueOf(number));
    }

    public static int getInactiveSessionCount() {
        return Integer.parseInt(getSecurePreferences().getString(PARKER_SESSION_INACTIVE_COUNT, "0"));
    }

    /**
     *
     * @return  Duration in mSec between current local time and the cached timestamp
     */
    public static long getCachedDuration() {

        // Returns 0 when no load time is known, and also when the stored metadata fails to parse,
        // since the exception is caught and logged.
        long timeDiff = 0;
        try {
            if (lastLoaded == 0) {
                String lastLoadedMeta = Parker.getString(CACHED_TIME);
                // Example: a stored value of "5000|abc" gives lastLoaded 5000, which then stays in
                // the static field for later calls.
                lastLoaded = lastLoadedMeta != null && ! lastLoadedMeta.isEmpty() ? Long.parseLong(lastLoadedMeta.split("\\|")[0]) : 0;
            }

            if (lastLoaded != 0)
                timeDiff = System.currentTimeMillis() - lastLoaded;
        } catch (Exception e) {
            PLog.e("Parker", "Error while loading cached duration : " + e.getMessage());
        }

        return timeDiff;
    }

    /**
     * Returns null when no transit array is stored, for example after an empty session list or a
     * fetch that never succeeded.
     */
    public static TransitSession[] getSessions() {

        refresh(PARKER_SESSION_INFO_VALID);
        Gson gson = IFToolBox.newGson();
        String jsonSESSION = getString("transit");
        TransitSession[] sessions = null;
        if(jsonSESSION != null) {
            sessions = gson.fromJson(jsonSESSION, TransitSession[].class);
        }
        return sessions;
    }

    public static PaymentCard[] getPaymentCards() {
        refresh(PARKER_PAYMENT_INFO_VALID);
        Gson gson = IFToolBox.newGson();
        String jsonCARDS = getString("card");
        PaymentCard[] cards = null;
        if(jsonCARDS != null) {
            cards = gson.fromJson(jsonCARDS, PaymentCard[].class);
        }
        return cards;
    }

    public static ZoneCashAccount[] getZoneCashAccounts() {
        refresh(PARKER_PAYMENT_INFO_VALID);
        Gson gson = IFToolBox.newGson();
        String jsonZONECASH = getString("zonecash");
        ZoneCashAccount[] zonecash = null;
        if(jsonZONECASH != null) {
            zonecash = gson.fromJson(jsonZONECASH, ZoneCashAccount[].class);
        }
        return zonecash;
    }

    /**
     * With refresh false, the cache is read directly and no server call is made; with true,
     * getPaymentCards may fetch first. The first card whose id equals cardId is returned; null
     * when none matches or no cards are stored.
     */
    public static PaymentCard getCardByID(String cardId, boolean refresh) {

        PaymentCard[] cards = null;
        if (refresh) {
            cards  = getPaymentCards();
        } else {
            Gson gson = IFToolBox.newGson();
            String jsonCARDS = getString("card");
            cards = (jsonCARDS == null) ? null : gson.fromJson(jsonCARDS, PaymentCard[].class);
        }

        if (cards != null && cards.length > 0) {
            for (PaymentCard card : cards) {
                if (card.getId().equals(cardId)) {
                    return card;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as getCardByID, over zone-cash accounts matched by their zonecash id.
     */
    public static ZoneCashAccount getZoneCashAccountByID(String zoneCashId, boolean refresh) {

        ZoneCashAccount[] zoneCashAccounts = null;
        if (refresh) {
            zoneCashAccounts  = getZoneCashAccounts();
        } else {
            Gson gson = IFToolBox.newGson();
            String jsonZONECASH = getString("zonecash");
            zoneCashAccounts = (jsonZONECASH == null) ? null : gson.fromJson(jsonZONECASH, ZoneCashAccount[].class);
        }

        if (zoneCashAccounts != null && zoneCashAccounts.length > 0) {
            for (ZoneCashAccount zoneCashAccount : zoneCashAccounts) {
                if (zoneCashAccount.getZonecashId().equals(zoneCashId)) {
                    return zoneCashAccount;
                }
            }
        }
        return null;
    }

    /**
     * Implemented by the page IFActivity.getCurrentPage returns; InvalidateParker calls
     * onInvalidate on it when a session expires.
     */
    public interface InvalidateReceiver {
        public void onInvalidate();
    }

    public static class InvalidateParker extends BroadcastReceiver {

        public static final String INVALIDATE_PARKER = "Parker.INVALIDATE_PARKER";

        @Override
        public void onReceive (Context context, Intent intent) {
            if (intent.getAction().equals(INVALIDATE_PARKER)) {
                // Uses only the cached sessions, so no server call is made here. Since the elapsed
                // time now covers the expired session, the next alarm goes to the next active
                // session still ahead, if there is one.
                refreshSessionExpAlarm(true);
                if (IFActivity.getCurrentPage() != null) {
                    IFActivity.getCurrentPage().onInvalidate();
                }
            }
        }
    }

    private static void setAlarmToInvoke (long millisTillExpire) {
        Context context = TransitApplication.getCustomAppContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, InvalidateParker.class);
        intent.setAction(InvalidateParker.INVALIDATE_PARKER);

        // FLAG_NO_CREATE returns a PendingIntent already registered with request code 0 for this
        // receiver and action, or null, without creating one; cancelling its alarm keeps only one
        // expiry alarm pending.
        PendingIntent existingAlarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (existingAlarmPendingIntent != null) {
            alarmManager.cancel(existingAlarmPendingIntent);
        }

        // ELAPSED_REALTIME_WAKEUP counts time since boot, so wall-clock changes do not move the
        // alarm, and it wakes the device.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millisTillExpire, pendingIntent);

        // The expiry reminders: ReminderReceiver the operator's reminder minutes before the end, if
        // the parker wants reminders and that time is still ahead, and LogoutReceiver at the end.
        PendingIntent reminder = PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Example: 1,800,000 ms to expiry with a 10-minute reminder gives 1,200,000 ms; with a
        // 40-minute reminder the result is negative and the reminder is cancelled.
        long millisTillReminder = millisTillExpire - IFToolBox.getOperatorSettings(context).getReminderTimeInMinutes() * 60000L;
        if (getBoolean("sendreminder") && millisTillReminder > 0) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millisTillReminder, reminder);
        } else {
            alarmManager.cancel(reminder);
        }
        // The logout broadcast fires at the same moment as the invalidate alarm.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millisTillExpire,
                PendingIntent.getBroadcast(context, 0, new Intent(context, LogoutReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     *
     * @param useLocalData if true, refresh from local cache data. False, use getSessions(), which refreshes from the server when the session info is not valid.
     */
    public static void refreshSessionExpAlarm(boolean useLocalData) {

        // The local path reads the stored transit JSON, and null stays null, which zeroes the
        // counts. The other path may call the server first through getSessions.
        if (useLocalData) {
            Gson gson = IFToolBox.newGson();
            String jsonSESSION = Parker.getString("transit");
            Parker.refreshSessionExpAlarm(jsonSESSION == null ? null : gson.fromJson(jsonSESSION, TransitSession[].class));
        } else {
            TransitSession[] sessions = getSessions();
            refreshSessionExpAlarm(sessions);
        }
    }

    /**
     * Sets the alarm that will expire an active session at its exp time and stores the active/inactive session counts.
     */
    public static void refreshSessionExpAlarm(TransitSession[] sessions) {

        // Long.MAX_VALUE marks that no active session in the future has been found yet.
        long earliestExp = Long.MAX_VALUE;
        if (sessions != null && sessions.length != 0) {

            // Remaining durations are as of the last load, so the time elapsed since then is
            // subtracted from each.
            long currentRemainingInMS = getCachedDuration();
            int activeSessionCount = 0;
            int inactiveSessionCount = 0;

            for (TransitSession session : sessions) {
                // Statuses other than ACTIVE and INACTIVE are counted in neither total.
                switch (session.getStatus()) {
                    case ACTIVE:
                        activeSessionCount++;
                        // Example: 600 s remaining at load and 120,000 ms elapsed since then give
                        // 480,000 ms.
                        long millisTillExpire = session.getRemainingDurationInSeconds() * 1000L - currentRemainingInMS;
                        // A session already past its end is skipped, so the alarm is armed for
                        // the earliest one still ahead.
                        if (millisTillExpire > 0 && millisTillExpire < earliestExp) {
                            earliestExp = millisTillExpire;
                        }
                        break;
                    case INACTIVE:
                        inactiveSessionCount++;
                        break;
                }
            }

            // With no active session still ahead, no alarm is scheduled here, and any alarm set
            // earlier is left as it was.
            if (earliestExp != Long.MAX_VALUE && earliestExp > 0) {
                setAlarmToInvoke(earliestExp);
            }

            // The counts are stored on every call, replacing the previous values.
            Parker.setActiveSessionCount(activeSessionCount);
            Parker.setInactiveSessionCount(inactiveSessionCount);

        } else {
            // A null or empty array stores 0 for both counts.
            Parker.setActiveSessionCount(0);
            Parker.setInactiveSessionCount(0);
        }
    }
}
