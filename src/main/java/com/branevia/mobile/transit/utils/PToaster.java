/*
 * Shows a short custom toast with a message and a success, error or warning style. makeToast posts
 * its work to the UI thread of the given activity. There it inflates the toast layout, sets the
 * text, background and icon by type, and places the toast near the bottom of the screen.
 */
package com.branevia.mobile.transit.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.branevia.mobile.R;
import com.branevia.mobile.activities.IFToolBox;
import com.branevia.mobile.utils.ui.ViewUtils;

public class PToaster {
    public enum ToastType {
        SUCCESS, ERROR, WARNING
    }

    /**
     * ctx must be an Activity, since it is cast for runOnUiThread and for the inflater; any other
     * Context type throws ClassCastException. Callers may call this from any thread, because all
     * view work runs inside the posted Runnable.
     */
    public static void makeToast(final Context ctx, final ViewGroup v, final String message, final ToastType type) {
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = new Toast(ctx);
                LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
                // The inflater's root group is looked up inside v by R.id.toast_layout_root.
                View layout = inflater.inflate(R.layout.info_first_toast, (ViewGroup) v.findViewById(R.id.toast_layout_root));
                TextView toastMessage = (TextView) layout.findViewById(R.id.toast_message);
                ImageView indicator = (ImageView) layout.findViewById(R.id.toast_icon);
                toast.setDuration(Toast.LENGTH_SHORT);

                // Add information
                toastMessage.setText(message);
                // A null type makes this switch throw NullPointerException. Each enum value has
                // its own case, so there is no default.
                switch (type) {
                    case SUCCESS:
                        IFToolBox.setBackground(layout, R.drawable.info_first_success_button);
                        indicator.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.check));
                        break;
                    case ERROR:
                        IFToolBox.setBackground(layout, R.drawable.info_first_error_button);
                        indicator.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.toast_error));
                        break;
                    // WARNING uses the same icon as ERROR and differs only in its background
                    // drawable.
                    case WARNING:
                        IFToolBox.setBackground(layout, R.drawable.info_first_warning_button);
                        indicator.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.toast_error));
                        break;
                }

                // Add our toast properties
                toast.setGravity(Gravity.BOTTOM, 0, (int) (ViewUtils.getScreenMetrics((Activity) ctx).getDensity() * 70));
                toast.setView(layout);
                toast.show();
            }
        });
    }
}
