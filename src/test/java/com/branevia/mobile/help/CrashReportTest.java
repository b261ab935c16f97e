package com.branevia.mobile.help;

import android.app.Application;
import android.content.Intent;

import com.branevia.mobile.TestSupport;
import com.branevia.mobile.buddybuild.BuddyBuildSenderFactory;
import com.branevia.stubserver.LoggerFunctions;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.SenderService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void crashGoesThroughAcraSenderWithDetailsAndZippedLogs() throws Exception {
        TestSupport.server();
        TestSupport.launch();
        File logs = new File(app.getFilesDir(), "logs");
        logs.mkdirs();
        Files.write(new File(logs, "logcat_1.txt").toPath(), "earlier log".getBytes());

        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("test crash"));
        // ACRA stores the report and starts its sender service, which hands it to ACRASender
        Intent sending = TestSupport.await(() -> shadowOf(app).getNextStartedService());
        assertEquals(SenderService.class.getName(), sending.getComponent().getClassName());
        Robolectric.buildService(SenderService.class, sending).create().startCommand(0, 1);

        Map<String, Object> report = TestSupport.await(() -> LoggerFunctions.received().isEmpty() ? null : LoggerFunctions.received().get(0));
        assertEquals("/logger/logger.php", report.get("path"));
        assertEquals("-1", report.get("id"));
        assertEquals("mobilepayandroid", report.get("appname"));
        String comment = (String) report.get("comment");
        assertTrue(comment, comment.startsWith("Phone Details:") && comment.contains("Package: com.branevia.mobile"));
        assertTrue(comment, comment.contains("java.lang.IllegalStateException: test crash"));
        assertEquals("logcat_1.txt ", BugReportTest.entries((byte[]) report.get("file")));
    }

    @Test
    public void buddyBuildSenderPostsTheReportToItsEndpoint() throws Exception {
        TestSupport.server();
        CrashReportData data = new CrashReportData();
        data.putString(ReportField.PACKAGE_NAME, app.getPackageName());
        data.putString(ReportField.STACK_TRACE, "java.lang.IllegalStateException: test crash");
        new BuddyBuildSenderFactory().create(app, ACRA.getConfig()).send(app, data);

        Map<String, Object> report = LoggerFunctions.received().get(0);
        assertEquals("/api/feedback/crashreportAndroid", report.get("path"));
        assertEquals("java.lang.IllegalStateException: test crash", report.get("STACK_TRACE"));
    }
}
