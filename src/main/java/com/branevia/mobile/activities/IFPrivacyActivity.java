/*
 * Shows the operator's privacy policy in a JavaScript-enabled WebView under a title bar, covering
 * page loads with the loader. The bundled asset path is only a starting value, because onCreate
 * replaces it with the operator setting before initComponent loads the page. An "accessinapp"
 * extra equal to 1 records in ApplicationSettings that the terms were opened in the app.
 */
package com.branevia.mobile.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.OperatorSettings;

public class IFPrivacyActivity extends IFActivity implements IFActivity.Navigation {

    private WebView privacyWebView;
    /**
     * Overwritten in onCreate with the operator's URL before any page is loaded.
     */
    private String privacyURL = "file:///android_asset/terms.html";
    private OperatorSettings operatorSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_privacy);
        initUI(
                STYLE_TITLEBAR_ONLY,
                IFToolBox.getString(this, R.string.activity_privacy_policy_title),
                null,
                false,
                this);
    	setAppearance("slideAnimation");

        operatorSettings = IFToolBox.getOperatorSettings(this);
        privacyURL = operatorSettings.getPrivacyURL();

        Bundle bundle = getIntent().getExtras();
        // The key check means a missing extra leaves the setting untouched.
        if (bundle != null && bundle.containsKey("accessinapp") && (bundle.getInt("accessinapp")) == 1) {
            ApplicationSettings.setAccessTermsInApp(this, true);
        }

        initComponent();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @SuppressWarnings("deprecation")
    private void initComponent() {
        privacyWebView = (WebView) findViewById(R.id.termsWebView);

        privacyWebView.getSettings().setJavaScriptEnabled(true);
        // Each page start shows the loader and each finish hides it.
        privacyWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoader(StringUtil.getString(R.string.loading));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                cancelLoader();
            }
        });

        privacyWebView.loadUrl(privacyURL);

        // Set after loadUrl, so the page renders on a software layer.
        privacyWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /*
     * Overridden Methods
     */
    @Override
    public void navigateBack() {

        safeFinish();
    }

    /*
     * Event Listeners
     */

    @Override
    public void onBackIconClicked() {

        navigateBack();
    }

    @Override
    public void onCartIconClicked() {
    }

    @Override
    public void onMenuIconClicked() {
    }

    @Override
    public void onButtonClicked() {
    }
}
