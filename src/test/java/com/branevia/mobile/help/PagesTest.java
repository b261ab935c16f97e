/*
 * Checks two help screens against the local server: the privacy screen loads its page into a
 * WebView, and the terms screen, opened in acceptance mode, ends with a cancelled result when it
 * is left with back. TestSupport.server() and TestSupport.launch() run before any activity is
 * built.
 */
package com.branevia.mobile.help;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFPrivacyActivity;
import com.branevia.mobile.activities.IFTermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    @Test
    public void privacyAndTermsLoadOperatorPagesAndDecliningTermsCancels() {
        TestSupport.server();
        TestSupport.launch();
        Intent privacy = new Intent(RuntimeEnvironment.getApplication(), IFPrivacyActivity.class);
        // The privacy screen's WebView carries the id termsWebView. setup() takes the activity
        // through create, start and resume, so the page has already been requested when the last
        // loaded URL is read.
        WebView web = Robolectric.buildActivity(IFPrivacyActivity.class, privacy).setup().get().findViewById(R.id.termsWebView);
        assertEquals("http://localhost:18089/pages/privacy", shadowOf(web).getLastLoadedUrl());

        // the landing page asks for acceptance; leaving with back declines
        Intent terms = new Intent(RuntimeEnvironment.getApplication(), IFTermsActivity.class).putExtra(IFTermsActivity.MODE_ACCEPTANCE, true);
        IFTermsActivity screen = Robolectric.buildActivity(IFTermsActivity.class, terms).setup().get();
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
