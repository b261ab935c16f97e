/*
 * Drives the help screen's blocks, each a LinearLayout in contentWrap whose last child is its
 * button or text. Which blocks appear depends on sign-in. A signed-in parker gets bug report, FAQ
 * and a third block, while a visitor gets FAQ and call support, so the same index opens different
 * things. The tests also cover the call permission path, a server string with no text, and the
 * version line.
 */
package com.branevia.mobile.help;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branevia.mobile.R;
import com.branevia.mobile.TestSupport;
import com.branevia.mobile.activities.IFFAQActivity;
import com.branevia.mobile.activities.IFHelpActivity;
import com.branevia.mobile.activities.IFSendBugActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        TestSupport.server();
        TestSupport.launch();
    }

    private IFHelpActivity help() {
        return Robolectric.buildActivity(IFHelpActivity.class, new Intent(app, IFHelpActivity.class)).setup().get();
    }

    /** Clicks the button of the row'th help block. */
    private static void click(IFHelpActivity help, int row) {
        LinearLayout block = (LinearLayout) ((LinearLayout) help.findViewById(R.id.contentWrap)).getChildAt(row);
        // The block's last child is the one clicked.
        block.getChildAt(block.getChildCount() - 1).performClick();
    }

    @Test
    public void signedInParkerReportsBugAndReadsFaqOnOperatorPage() throws Exception {
        TestSupport.signUp("5550001201", "1234");
        IFHelpActivity help = help();
        // A signed-in parker sees three blocks.
        assertEquals(3, ((LinearLayout) help.findViewById(R.id.contentWrap)).getChildCount());

        // For a signed-in parker, block 0 is the bug report.
        click(help, 0);
        assertEquals(IFSendBugActivity.class.getName(), TestSupport.nextStarted(help).getComponent().getClassName());

        click(help, 1);
        Intent faq = TestSupport.nextStarted(help);
        assertEquals(IFFAQActivity.class.getName(), faq.getComponent().getClassName());
        // The FAQ screen loads the operator's FAQ page in its WebView, the same page the menu's
        // FAQ row opens.
        WebView web = Robolectric.buildActivity(IFFAQActivity.class, faq).setup().get().findViewById(R.id.faqWebView);
        assertEquals("http://localhost:18089/pages/faq", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void withCallPermissionSupportIsCalledAndWithoutANoBugReportVisitorGetsTheDialer() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        IFHelpActivity help = help();
        // no parker: FAQ and call support only
        assertEquals(2, ((LinearLayout) help.findViewById(R.id.contentWrap)).getChildCount());
        // For a visitor, block 1 is call support, and with the permission granted the tap calls at
        // once.
        click(help, 1);
        Intent call = TestSupport.nextStarted(help);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15555550100", call.getDataString());

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // A new screen is built so it sees the denied permission.
        help = help();
        click(help, 1);
        // Without the permission, the tap asks for CALL_PHONE instead of calling.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(help).getLastRequestedPermission().requestedPermissions);
        // denied for good: the dialer opens with the number
        help.onRequestPermissionsResult(101, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        Intent dial = TestSupport.nextStarted(help);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15555550100", dial.getDataString());
    }

    @Test
    public void aTextMissingFromTheServerStringsShowsItsKey() throws Exception {
        // withServerString with null leaves ha_faq without text for the duration of the block.
        TestSupport.withServerString("ha_faq", null, () -> {
            LinearLayout faq = (LinearLayout) ((LinearLayout) help().findViewById(R.id.contentWrap)).getChildAt(0);
            // The FAQ block's text falls back to the key itself.
            assertEquals("ha_faq", ((TextView) faq.getChildAt(faq.getChildCount() - 1)).getText().toString());
        });
    }

    @Test
    public void showsTheInstalledVersion() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "7.0.1";
        // The version line ends with a space followed by the package's version name.
        assertTrue(TestSupport.text(help(), R.id.appVersion).endsWith(" 7.0.1"));
    }
}
