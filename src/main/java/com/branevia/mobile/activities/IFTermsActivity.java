/*
 * Shows the operator's terms and conditions in a WebView, in one of two modes picked by a boolean
 * intent extra. In acceptance mode the bottom-bar accept button starts disabled and is enabled
 * once a page finishes loading; accepting returns RESULT_OK, while leaving by back shows a warning
 * toast and returns RESULT_CANCELED. Without the extra the screen only has a title bar and back
 * behaves normally.
 */
package com.branevia.mobile.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.transit.utils.PToaster;
import com.branevia.mobile.utils.OperatorSettings;

public class IFTermsActivity extends IFActivity implements IFActivity.Navigation {
    /**
     * Intent extra key for a boolean; when true the screen asks the user to accept.
     */
    public static final String MODE_ACCEPTANCE = "mode";
    private WebView termsWebView;
    private boolean mode_acceptance;
    private OperatorSettings operatorSettings;
    /**
     * Replaced by the operator's terms URL in initComponent before anything loads.
     */
    private String termsPath = "https://terms.example/terms-and-conditions/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_terms);
        mode_acceptance = getMode();
        if (mode_acceptance) {
            initUI(STYLE_BACK_AND_BOTTOMBAR_BUTTON_ONLY, StringUtil.getString(R.string.tc_title), StringUtil.getString(R.string.tc_accept), false, this);
            setAppearance("defaultAnimation");
            disableBottomBarButton();
        } else {
            initUI(STYLE_TITLEBAR_ONLY, StringUtil.getString(R.string.tc_title), null, false, this);
            setAppearance("slideAnimation");
        }
        initComponent();

    }

    private boolean getMode() {
        Intent launcher = getIntent();
        // A missing intent or missing extra both mean view-only mode.
        return (launcher != null) ? launcher.getBooleanExtra(MODE_ACCEPTANCE, false) : false;
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void initComponent(){
        operatorSettings = IFToolBox.getOperatorSettings(this);
        termsPath = operatorSettings.getTermsURL();

        termsWebView = (WebView) findViewById(R.id.if_terms_view);

        termsWebView.getSettings().setJavaScriptEnabled(true);
        termsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoader(StringUtil.getString(R.string.loading));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Page is now shown
                cancelLoader();
                // The null check lets this callback run in either mode; enabling happens only when
                // a bottom-bar button exists.
                if(getBottomBarButton() != null){
                    enableBottomBarButton();
                }
            }
        });

        termsWebView.loadUrl(termsPath);
        // The version check keeps setLayerType off releases older than Honeycomb, which lack it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            termsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public void onBackIconClicked() {
        navigateBack();
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through navigateBack in acceptance mode so the caller still
        // gets RESULT_CANCELED and the warning.
        if (mode_acceptance) {
            navigateBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCartIconClicked() {

    }

    @Override
    public void onButtonClicked() {
        // Does nothing outside acceptance mode.
        if (mode_acceptance) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onMenuIconClicked() {

    }

    @Override
    public void navigateBack() {
        // Only acceptance mode reports a cancel result and warns; both modes then close.
        if (mode_acceptance) {
            PToaster.makeToast(this, (ViewGroup) getWindow().getDecorView(), StringUtil.getString(R.string.tc_disclaimer), PToaster.ToastType.WARNING);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
