/*
 * Launch screen that fetches operator settings and server strings on a worker thread and stores
 * them through ApplicationSettings. It then returns to the UI thread to check the minimum version,
 * and either opens LandingPageActivity or shows an alert that closes the screen. Stored values are
 * replaced only after a status-200 answer, so a failed or offline start falls back to what an
 * earlier start saved.
 */
package com.branevia.mobile.activities;

import android.content.Intent;
import android.os.Bundle;

import com.branevia.mobile.R;
import com.branevia.mobile.TransitApplication;
import com.branevia.mobile.api.API;
import com.branevia.mobile.api.APIResponse;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;
import com.branevia.mobile.utils.PLog;
import com.branevia.mobile.utils.ui.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The launcher. Loads the operator's settings (with the side-menu links they carry) and the
 * server strings, runs the minimum-version check, then opens the landing page. Without a
 * connection it goes on with what was stored before.
 */
public class SplashActivity extends PActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Each start (logout restarts the app here) decides the default page afresh.
        TransitApplication.resetLandingPage();
        // The API calls block, so loading runs off the main thread. The version check is posted
        // back with runOnUiThread because it shows dialogs and starts activities.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadOperatorData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkVersionAndContinue();
                    }
                });
            }
        }).start();
    }

    private void loadOperatorData() {
        String sessionKey = ApplicationSettings.getSessionKey(this);
        try {
            APIResponse settings = API.callApiFunction("getoperatorsettings", new HashMap<String, String>(), sessionKey);
            // An answer without status 200 leaves the previously stored settings and links
            // untouched.
            if (settings.response != null && settings.response.optInt("status") == 200) {
                JSONObject data = settings.response.getJSONObject("data");
                ApplicationSettings.setOperatorSettings(this, data.toString());
                JSONArray links = data.optJSONArray("sidemenu_deeplinks");
                // When the answer has no sidemenu_deeplinks array, null is stored, which replaces
                // any links an earlier start saved.
                ApplicationSettings.setSideMenuDeepLinks(this, links == null ? null : links.toString());
            }
            // The stored version is sent with the request, and the answer's "0_version" becomes
            // the new stored version.
            String version = ApplicationSettings.getServerStringsVersion(this);
            APIResponse strings = API.getServerStrings(ApplicationSettings.getOperatorId(this), version, sessionKey);
            if (strings.response != null && strings.response.optInt("status") == 200) {
                JSONObject data = strings.response.getJSONObject("data");
                ApplicationSettings.setServerStringsVersion(this, data.optString("0_version"));
                ApplicationSettings.setServerStrings(this, data.toString());
                // Runs only when new strings were stored.
                StringUtil.createServerStrings();
            }
        } catch (Exception e) {
            // Any exception skips everything after it, including the strings request; a settings
            // answer with no "data" object is one example. The UI step still runs afterwards.
            PLog.e("Splash :: " + e.getMessage());
        }
    }

    private void checkVersionAndContinue() {
        OperatorSettings operatorSettings = IFToolBox.getOperatorSettings(this);
        // When no minimum version is configured, the check is skipped.
        if (operatorSettings.getMinimumVersion() != null && !ViewUtils.passedMinVersionCheck(operatorSettings.getMinimumVersion())) {
            ViewUtils.alert(this, StringUtil.getString(R.string.splash_minimum_version_fail_header),
                    StringUtil.getString(R.string.splash_minimum_version_fail_message), false, new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
            return;
        }
        startActivity(new Intent(this, LandingPageActivity.class));
        // Finishing removes the splash from the back stack, so Back on the landing page does not
        // return here.
        finish();
    }

    @Override
    public void navigateBack() {
        // Back during loading closes the splash, but the worker thread keeps running.
        finish();
    }

    @Override
    public void navigateForward() {
    }

    @Override
    public void setDialogsToNull() {
    }
}
