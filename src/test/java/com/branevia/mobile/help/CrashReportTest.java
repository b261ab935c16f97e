package com.branevia.mobile.help;

import android.app.Application;
import android.content.Intent;

import com.branevia.mobile.TestSupport;
import com.branevia.mobile.buddybuild.BuddyBuildSenderFactory;
import com.branevia.stubserver.LoggerFunctions;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.ConfigurationBuilder;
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
        application.set(null, null);
        app.onCreate();
        TestSupport.server();
    }

    /** Crashes; returns the intent ACRA starts its sender service with. */
    private Intent crash() {
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("test crash"));
        Intent sending = TestSupport.await(() -> shadowOf(app).getNextStartedService());
        assertEquals(SenderService.class.getName(), sending.getComponent().getClassName());
        return sending;
    }

    private Map<String, Object> received() {
        return TestSupport.await(() -> LoggerFunctions.received().isEmpty() ? null : LoggerFunctions.received().get(0));
    }

    @Test
    public void crashGoesThroughAcraSenderWithDetailsAndZippedLogs() throws Exception {
        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "logcat_1.txt").toPath(), "earlier log".getBytes());

        Robolectric.buildService(SenderService.class, crash()).create().startCommand(0, 1);
        Map<String, Object> report = received();
        assertEquals("/logger/logger.php", report.get("path"));
        assertEquals("-1", report.get("id"));
        assertEquals("mobilepayandroid", report.get("appname"));
        String comment = (String) report.get("comment");
        assertTrue(comment, comment.startsWith("Phone Details:") && comment.contains("Package: com.branevia.mobile"));
        assertTrue(comment, comment.contains("java.lang.IllegalStateException: test crash"));
        assertEquals("logcat_1.txt ", BugReportTest.entries((byte[]) report.get("file")));
    }

    @Test
    public void buddyBuildSenderPostsTheCrashToItsEndpoint() throws Exception {
        // the fields a host JVM can collect (ACRA's defaults include device ones it cannot)
        Intent sending = crash().putExtra(SenderService.EXTRA_ACRA_CONFIG, new ConfigurationBuilder(app)
                .setReportSenderFactoryClasses(BuddyBuildSenderFactory.class)
                .setCustomReportContent(ReportField.PACKAGE_NAME, ReportField.STACK_TRACE).build());
        Robolectric.buildService(SenderService.class, sending).create().startCommand(0, 1);
        Map<String, Object> report = received();
        assertEquals("/api/feedback/crashreportAndroid", report.get("path"));
        assertEquals("com.branevia.mobile", report.get("PACKAGE_NAME"));
        assertTrue(String.valueOf(report.get("STACK_TRACE")).startsWith("java.lang.IllegalStateException: test crash"));
    }
}
