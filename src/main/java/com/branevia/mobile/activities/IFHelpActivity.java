/*
 * Builds a help screen of stacked rows, each with text and a button: bug reporting for users who
 * have a parker id, the FAQ always, and a support call when the operator enables it, followed by
 * the app version. Calling goes through a small permission flow. With CALL_PHONE granted it places
 * the call directly; without it, it asks for the permission. After a denial the user cannot be
 * asked about again, it opens the dialer with the number instead. onResume refreshes the granted
 * flag, and onRequestPermissionsResult completes the flow that a button press started.
 */
package com.branevia.mobile.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.PPTextView;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.ui.ViewUtils;

public class IFHelpActivity extends IFActivity implements IFActivity.Navigation {

    private OperatorSettings operatorSettings;
    LinearLayout contentWrapper;
    /**
     * Set after a denial that has no rationale to show. Nothing here clears it, so from then on
     * every press of the call button dials instead of asking.
     */
    private boolean fallBackToDialer;
    /**
     * Read on each onResume and after each permission result, so it follows changes the user makes
     * in system settings.
     */
    private boolean hasCallPermission;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_help);
        initUI(STYLE_BACK_AND_BOTTOMBAR_EMPTY, IFToolBox.getString("help"), null, false, this);
        setAppearance("slideAnimation");
        initComponents();
    }


    public void initComponents() {
        operatorSettings = IFToolBox.getOperatorSettings(this);
        contentWrapper = (LinearLayout) findViewById(R.id.contentWrap);
        // The bug-report row appears only for a known parker. The FAQ row is always added, and the
        // call row only when the operator enables call support, in that order.
        if (ApplicationSettings.getParkerId(this) != null) {
            contentWrapper.addView(buildComponent(
                    IFToolBox.getString("ha_bug_help_message"),
                    IFToolBox.getString("ha_bug_report"),
                    R.drawable.info_first_bug,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendBUG();
                        }
                    }
            ));
        }
        contentWrapper.addView(buildComponent(
                IFToolBox.getString("ha_general_help_message"),
                IFToolBox.getString("ha_faq"),
                R.drawable.info_first_info,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showFAQ();
                    }
                }
        ));
        if(operatorSettings.isCallSupportEnabled()) {
            contentWrapper.addView(buildComponent(
                    IFToolBox.getString("ha_call_help_message"),
                    IFToolBox.getString("ha_call_us"),
                    R.drawable.info_first_phone,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            callAttendant();
                        }
                    }
            ));
        }

        TextView appVersion = (TextView) findViewById(R.id.appVersion);
        try {
            appVersion.setText(StringUtil.getString(R.string.ha_version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // never for the app's own package
        }


    }

    /**
     * Returns one vertical row: optional help text at 14sp with 48dp above and 16dp below, then an
     * optional themed button with its icon and a size argument of 32dp. Either part is left out
     * when its text is null.
     */
    private LinearLayout buildComponent(String helpText, String buttonText, int buttonIcon, View.OnClickListener onButtonClick) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int margin = IFToolBox.getPX(this, 48);
        int bottom = IFToolBox.getPX(this, 16);
        LinearLayout.LayoutParams helpTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        helpTextParams.setMargins(0, margin, 0, bottom);
        if (helpText != null) {
            PPTextView helpTextView = new PPTextView(this);
            helpTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            helpTextView.setTypeface(ViewUtils.getDefaultTypeFace(this));
            helpTextView.setTextColor(IFToolBox.getColor(this, R.color.info_first_text_color));
            helpTextView.setGravity(Gravity.START);
            helpTextView.setText(helpText);
            layout.addView(helpTextView, helpTextParams);
        }
        if (buttonText != null) {
            Button button = IFActivity.buildButton(this, BUTTON_THEMED, buttonIcon, IFToolBox.getPX(this, 32), buttonText, onButtonClick);
            layout.addView(button);
        }
        return layout;
    }

    private void sendBUG() {
        Intent i = new Intent(this, IFSendBugActivity.class);
        startActivity(i);
    }

    private void showFAQ() {
        Intent i = new Intent(this, IFFAQActivity.class);
        startActivity(i);
    }

    /**
     * A press without permission only sends the request. The call itself is placed from
     * onRequestPermissionsResult once the permission is granted.
     */
    private void callAttendant() {

        if (fallBackToDialer) {
            dialNumber();
        } else {
            if (!hasCallPermission) {
                ActivityCompat.requestPermissions(IFHelpActivity.this,
                        new String[]{Manifest.permission.CALL_PHONE},
                        IFToolBox.PERMISSION_REQUEST);
            } else {
                makeCall();
            }
        }

    }

    private void makeCall() {
        // ACTION_CALL starts the call at once and needs CALL_PHONE, which callAttendant checks
        // first. Nothing happens when the configured number is empty.
        if (!"".equals(operatorSettings.getHelpnumber())) {
            String phnumber = "tel:"+operatorSettings.getHelpnumber()+"";
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phnumber));
            startActivity(callIntent); // Call intent : needs runtime permission
        }
    }

    private void dialNumber() {
        // ACTION_DIAL only opens the dialer with the number filled in, so it needs no permission
        // and the user still presses call.
        if (!"".equals(operatorSettings.getHelpnumber())) {
            String phnumber = "tel:"+operatorSettings.getHelpnumber()+"";
            Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phnumber));
            startActivity(callIntent); // Safe fall back - dialer intent
        }
    }

    // ============================= NAVIGATION METHODS ===

    @Override
    public void onBackIconClicked() { navigateBack(); }

    @Override
    public void onCartIconClicked() { } /* N/A */

    @Override
    public void onButtonClicked() { } /* N/A */

    @Override
    public void onMenuIconClicked() { } /* N/A */

    @Override
    public void navigateBack() {
        safeFinish();
    }

    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions,
                                           int[] grantResults) {


        // Empty results mean the request was interrupted
        if (requestCode == IFToolBox.PERMISSION_REQUEST && permissions.length > 0 && grantResults.length > 0) {
            // Only the first entry is checked, because this screen requests CALL_PHONE alone.
            hasCallPermission =
                    Manifest.permission.CALL_PHONE.equals(permissions[0])
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (!hasCallPermission) {
                // permission denied: fall back to the dialer if it was permanently denied
                fallBackToDialer = !ActivityCompat.shouldShowRequestPermissionRationale( IFHelpActivity.this, Manifest.permission.CALL_PHONE);

                if (!fallBackToDialer) {
                    PToaster.makeToast(IFHelpActivity.this, getRootView(), StringUtil.getString(R.string.if_permission_call), PToaster.ToastType.WARNING);
                } else {
                    dialNumber();
                }
            } else {
                makeCall();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the call permission state
        hasCallPermission = IFToolBox.hasPermission(this, Manifest.permission.CALL_PHONE);

    }


}
