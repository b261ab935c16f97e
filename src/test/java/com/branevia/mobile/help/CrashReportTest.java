/*
 * Checks that one reported crash, with ACRA set up by the app's own onCreate, reaches two stub
 * server endpoints: the app's logger and the crashreportAndroid feedback path. crash hands an
 * exception to ACRA and returns the intent ACRA starts its sender with. The test then runs that
 * service by hand, since Robolectric only records started services and does not run them. received
 * polls what LoggerFunctions recorded for one path.
 */
package com.branevia.mobile.help;

import android.app.Application;
import android.content.Intent;

import com.branevia.mobile.TestSupport;
import com.branevia.stubserver.LoggerFunctions;

import org.acra.ACRA;
import org.acra.sender.SenderService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * ACRA keeps the first Application of the JVM and ignores later inits; each test has its own
     * Application, so ACRA is let go and the app's onCreate sets it up again, as on a device.
     */
    @Before
    public void start() throws Exception {
        Field application = ACRA.class.getDeclaredField("mApplication");
        application.setAccessible(true);
        // Nulling the static field releases ACRA from the earlier Application; onCreate must run
        // after this, or ACRA would keep the old one.
        application.set(null, null);
        app.onCreate();
        TestSupport.server();
    }

    /** Crashes; returns the intent ACRA starts its sender service with. */
    private Intent crash() throws Exception {
        // handleSilentException reports the exception without ending the process, so the test goes
        // on.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("test crash"));
        Intent sending = TestSupport.await(() -> shadowOf(app).getNextStartedService());
        assertEquals(SenderService.class.getName(), sending.getComponent().getClassName());
        // getServiceInfo throws NameNotFoundException for an unknown component, which fails the
        // test.
        app.getPackageManager().getServiceInfo(sending.getComponent(), 0); // declared in the manifest
        return sending;
    }

    /** What the endpoint at path received, once it has. */
    private Map<String, Object> received(String path) {
        return TestSupport.await(() -> {
            for (Map<String, Object> report : LoggerFunctions.received()) {
                // The first report for the path is returned, and returning null while none has
                // arrived lets await keep waiting.
                if (path.equals(report.get("path"))) return report;
            }
            return null;
        });
    }

    @Test
    public void oneCrashReachesAcraSenderAndBuddyBuildThroughTheAppsOwnSetup() throws Exception {
        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "logcat_1.txt").toPath(), "earlier log".getBytes());
        // The version name is set before the crash so the report reads 7.0.1 from the package
        // info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "7.0.1";

        // the service gets the app's configuration in the intent ACRA starts it with
        Robolectric.buildService(SenderService.class, crash()).create().startCommand(0, 1);
        Map<String, Object> report = received("/logger/logger.php");
        assertEquals("-1", report.get("id"));
        assertEquals("mobilepayandroid", report.get("appname"));
        assertEquals("7.0.1", report.get("versionnumber"));
        String comment = (String) report.get("comment");
        // The comment is passed as the failure message to show what was sent.
        assertTrue(comment, comment.startsWith("Phone Details:") && comment.contains("Package: com.branevia.mobile"));
        assertTrue(comment, comment.contains("java.lang.IllegalStateException: test crash"));
        // As in the bug report, the logs zip holds the one stored file.
        assertEquals("logcat_1.txt ", BugReportTest.entries((byte[]) report.get("file")));

        // The same crash also goes to the feedback endpoint, keyed by ACRA's field names.
        Map<String, Object> buddyBuild = received("/api/feedback/crashreportAndroid");
        assertEquals("com.branevia.mobile", buddyBuild.get("PACKAGE_NAME"));
        assertTrue(String.valueOf(buddyBuild.get("STACK_TRACE")).startsWith("java.lang.IllegalStateException: test crash"));
    }
}
