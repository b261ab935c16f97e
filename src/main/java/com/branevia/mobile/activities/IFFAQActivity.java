/*
 * Shows the operator's FAQ page in a WebView under a title bar, with a loading indicator from the
 * moment a page starts until it finishes. The back icon and navigateBack both close the activity
 * through safeFinish.
 */
package com.branevia.mobile.activities;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branevia.mobile.R;
import com.branevia.mobile.i18n.StringUtil;
import com.branevia.mobile.utils.OperatorSettings;

public class IFFAQActivity extends IFActivity implements IFActivity.Navigation {


    /**
     * Starts as a bundled asset page, but initComponent replaces it with the operator settings URL
     * before anything loads.
     */
    private static String faqPath = "file:///android_asset/faq.html";
    private WebView faqWebView;
    private OperatorSettings operatorSettings;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_if_faq);
        initUI(STYLE_TITLEBAR_ONLY, IFToolBox.getString(this, R.string.fva_title), null, false, this);
        setAppearance("slideAnimation");
        initComponent();
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void initComponent() {
        operatorSettings = IFToolBox.getOperatorSettings(this);
        faqPath = operatorSettings.getFaqURL();
        faqWebView = (WebView) findViewById(R.id.faqWebView);
        faqWebView.getSettings().setJavaScriptEnabled(true);
        // onPageStarted and onPageFinished come in pairs, so every load in the view shows the
        // loader and then cancels it. This includes links followed inside the page, since a
        // WebViewClient keeps navigation in the WebView.
        faqWebView.setWebViewClient( new WebViewClient() {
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
        faqWebView.loadUrl(faqPath);
        // setLayerType exists only from API 11, so the software layer is requested only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { faqWebView.setLayerType( WebView.LAYER_TYPE_SOFTWARE, null); }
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
}
