/*
 * Activity that only shows a non-cancelable reminder dialog built from the reminder strings.
 * Tapping OK finishes the activity. The window flags added once it is attached let it appear over
 * the lock screen and turn the screen on.
 */
package com.branevia.mobile.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;

public class LockScreenAlert extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

 		// Called before any content is added, as Android requires for window features.
 		requestWindowFeature(Window.FEATURE_NO_TITLE);

         new AlertDialog.Builder(this).setTitle(StringUtil.getString(R.string.reminder_title))
         		.setMessage(StringUtil.getString(R.string.notification_expires))
         		.setPositiveButton(R.string.ok, 
         								new DialogInterface.OnClickListener() {
         								    @Override
         								    public void onClick(DialogInterface dialog, int which) {
         								    	// setCancelable(false) means back and outside taps
         								    	// are ignored, so this button is the only way to
         								    	// close the activity.
         								    	finish();
         								    }
         								})
         		.setCancelable(false)
         		.setIcon(R.drawable.ic_launcher)
         		.show();
	}
	
	@Override
	public void onAttachedToWindow() {
	    Window window = getWindow();
	    // Added in onAttachedToWindow, once a window exists to carry the flags.
	    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
	    		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
}
