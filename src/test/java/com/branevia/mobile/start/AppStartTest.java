/*
 * Follows a first launch. The landing page opens the terms screen, which the test loads and
 * accepts, then passes the OK result back; the landing controls and login button then appear. A
 * second check sets the installed version name and compares it with minimum versions written as
 * comma-separated parts.
 */
package com.branevia.mobile.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFTermsActivity;
import com.branevia.mobile.activities.LandingPageActivity;
import com.branevia.mobile.utils.ui.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherReachesLandingPageWhichAsksForTermsThenShowsLogin() {
        TestSupport.server();
        Intent landingIntent = TestSupport.launch();
        final LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class, landingIntent).setup().get();

        Intent terms = TestSupport.nextStarted(landing);
        assertEquals(IFTermsActivity.class.getName(), terms.getComponent().getClassName());
        // The terms screen opened at start must carry the mode extra as true.
        assertTrue(terms.getBooleanExtra("mode", false));

        // The terms page loads the operator's URL; accepting is possible once it has loaded.
        IFTermsActivity termsScreen = Robolectric.buildActivity(IFTermsActivity.class, terms).setup().get();
        WebView web = termsScreen.findViewById(R.id.if_terms_view);
        assertEquals("http://localhost:18089/pages/terms", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test calls onPageFinished itself to allow
        // accepting.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        termsScreen.findViewById(R.id.info_first_bottom_bar_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(termsScreen).getResultCode());

        // The landing page only gets the result when the test hands it back through its shadow.
        shadowOf(landing).receiveResult(terms, Activity.RESULT_OK, null);
        TestSupport.await(() -> landing.findViewById(R.id.landing_controls).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, landing.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void theOperatorsMinimumVersionIsComparedWithTheInstalledOne() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the installed version name through the shadow package manager.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "7.0.1";
        // With 7.0.1 installed, a minimum of 6,3 passes and 7,1 fails.
        assertTrue(ViewUtils.passedMinVersionCheck("6,3"));
        assertFalse(ViewUtils.passedMinVersionCheck("7,1"));
    }
}
