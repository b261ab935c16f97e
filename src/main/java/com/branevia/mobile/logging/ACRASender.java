/*
 * ACRA report sender that builds a crash summary text and dumps logcat into the app's logs
 * directory. It zips that whole directory into a file one level above it and posts the summary,
 * the zip and fixed form fields to the crash_report_url string through Report. The upload is
 * enqueued, so send returns before it finishes, and upload failures are only printed. The nested
 * factory gives ACRA a new sender each time it asks.
 */
package com.branevia.mobile.logging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.branevia.mobile.R;
import com.branevia.mobile.utils.ApplicationSettings;
import com.branevia.mobile.utils.ui.ViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.config.ACRAConfiguration;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.acra.sender.ReportSenderFactory;
import org.zeroturnaround.zip.ZipException;
import org.zeroturnaround.zip.ZipUtil;

public class ACRASender implements ReportSender {

	@Override
	public void send(@NonNull final Context context, @NonNull final CrashReportData errorContent) throws ReportSenderException {

		Log.i(getClass().getSimpleName(), "Sending report");

		String log;
		URI logDirectoryURI;
		File zip;

		try {
			log = getLogString(context, errorContent);

			// Sent as the servermode field.
			final String mode = "Production";
			// The trailing slash matters: zipFile appends "../" to this path to place the archive
			// in the parent directory.
			logDirectoryURI = new URI("file://" + context.getApplicationContext().getFilesDir().getAbsolutePath() + "/logs/");

			/* Logcat */
			new LogcatWriter().dumpToFile(logDirectoryURI);
			// Zips the whole logs directory, including earlier dumps. zipFile throws if the
			// directory does not exist.
			zip = zipFile(logDirectoryURI);
			// zipFile returns the File even when packing threw, so this check turns a missing
			// archive into FileNotFoundException, handled by the catch below.
			if (!zip.exists())
				throw new FileNotFoundException("Log file does not exist");

			Report report;
			String userId = ApplicationSettings.getParkerId(context.getApplicationContext());
			report = new Report()
				.to(new URL(context.getString(R.string.crash_report_url)))
				.field("servermode", mode)
				.field("whitelabeloperatorid", String.valueOf(397))
				.field("versionnumber", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
				.field("comment", log)
				.field("file", zip);

			// Report.field throws IllegalArgumentException on a null value, so a missing id is
			// sent as "-1".
			if (userId == null) userId = "-1";
			report = report
					.field("id", userId)
					.field("appname", "mobilepayandroid");

			// Report deletes the zip on any HTTP response before this callback runs.
			report.send(new Callback() {
				@Override
				public void onFailure(@NonNull Call call, @NonNull IOException e) {
					e.printStackTrace();
				}

				@Override
				public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
					//Release the response
					response.close();
				}
			});
		} catch (MalformedURLException | URISyntaxException | FileNotFoundException | PackageManager.NameNotFoundException e) {
			// Only these four are caught. The report is then dropped without a
			// ReportSenderException reaching ACRA.
			e.printStackTrace();
		}
	}

	/**
	 * Without phone details the text starts with the blank lines; a failed display lookup prints
	 * "Display: null" through string concatenation.
	 */
	private String getLogString(Context context, CrashReportData report) {

		String logMeta = "";
		try {
			logMeta += "Phone Details: \n\n" + ViewUtils.getPhoneDetails().toString(4);
		} catch (Exception ignored) {
		}

		DisplayMetrics dm = new DisplayMetrics();
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);
		} catch (Exception exc) {
			dm = null;
		}
		return logMeta + "\n\n" +
				"Package: " + report.get(ReportField.PACKAGE_NAME) + "\n" +
				"Version: " + report.get(ReportField.APP_VERSION_CODE) + "\n" +
				"Android: " + report.get(ReportField.ANDROID_VERSION) + "\n" +
				"Manufacturer: " + Build.MANUFACTURER + "\n" +
				"Model: " + report.get(ReportField.PHONE_MODEL) + "\n" +
				"Display: " + dm + "\n" +
				"Date: " + report.get(ReportField.USER_CRASH_DATE) + "\n\n" +
			report.get(ReportField.STACK_TRACE);
	}

	private File zipFile(URI filePath) throws FileNotFoundException {
		// Seconds since the epoch name the archive, e.g. 5500 ms gives debug_5.zip beside the logs
		// directory.
		String zipPath = filePath.getPath() + "../debug_" + System.currentTimeMillis()/1000 + ".zip";
		File unzipped = new File(filePath.getPath());

		// Throws FileNotFoundException when the logs directory is missing.
		if (!unzipped.isDirectory()) {
			throw new FileNotFoundException("Directory does not exist does not exist: " + filePath);
		}

		File zipFile = new File(zipPath);
		try {
			ZipUtil.pack(unzipped, zipFile);
		} catch (ZipException e) {
			e.printStackTrace();
		}

		return zipFile;
	}

	static public class ACRASenderFactory implements ReportSenderFactory {
		@NonNull
		@Override
		public ReportSender create(@NonNull Context context, @NonNull ACRAConfiguration config) {
			return new ACRASender();
		}
	}
}
