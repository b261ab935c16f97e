/*
 * ACRA report-sender factory that sends crash reports over HTTP to the crash-report path under
 * BuddyBuildProperties.BUDDYBUILD_ENDPOINT. The HTTP method and report format come from the ACRA
 * configuration.
 */
package com.branevia.mobile.buddybuild;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.buddybuild.sdk.properties.BuddyBuildProperties;

import org.acra.config.ACRAConfiguration;
import org.acra.sender.HttpSender;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderFactory;

public class BuddyBuildSenderFactory implements ReportSenderFactory {
    @NonNull
    @Override
    public ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration config) {
        String buddyBuildReportUrl = String.format("%s/api/feedback/crashreportAndroid", BuddyBuildProperties.BUDDYBUILD_ENDPOINT);
        Log.d("BuddyBuildSenderFactory", "Report url : " + buddyBuildReportUrl);
        // The null mapping argument keeps ACRA's default report field names.
        return new HttpSender(config, config.httpMethod(), config.reportType(),
                buddyBuildReportUrl, null);
    }
}
