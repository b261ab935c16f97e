/*
 * Detects manual or automatic wall-clock changes. It compares the gap between wall time and time
 * since boot with the gap it stored on the previous broadcast. A change of more than 30 seconds is
 * logged and resets Parker's state. The stored gap is overwritten on every broadcast, so each
 * shift is measured only against the most recent one.
 */
package com.branevia.mobile.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.Parker;

import java.util.Date;

public class TimeChangeReceiver extends BroadcastReceiver {
	public static final String TAG = "TimeChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// elapsedRealtime advances steadily regardless of clock settings, so this difference moves
		// only when the wall clock is set; moving the clock forward 5 minutes raises it by about
		// 300000 ms.
		long newDiff = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		long lastDiff = ApplicationSettings.getLastClockDifference(context);

		// Taking the absolute value makes backward changes count the same as forward ones.
		long timeShift = Math.abs(newDiff - lastDiff);

		// if the time changed by more than 30 seconds
		if (timeShift > 30000) {
			PLog.e(TAG, "Time Changed by "+timeShift);
			PLog.e(TAG, "New clock says it's "+new Date().toString());
			onTimeChange(timeShift);
		}

		// set the new clock difference
		ApplicationSettings.setLastClockDifference(context, newDiff);
	}


	private void onTimeChange(long millisChanged) {
		Parker.invalidate();
		Parker.setInactiveSessionCount(0);
		Parker.setActiveSessionCount(0);
	}
}
