/*
 * Keeps one lazily created instance that writes the latest crash into crash_report.txt in the
 * app's files directory and later offers it for sending by email. saveCrashReportToFile records a
 * UTC timestamp, application and build details, the selected event oid when one is set, and the
 * stack trace, replacing any earlier report. sendCrashReportViaEmail does not read the file
 * itself: it attaches it through a FileProvider content URI, fills recipient, subject and body
 * from the helper methods, and opens a chooser from the application context. crashReportExists
 * checks whether a report is currently saved.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Saves Info about the crash to file and provides utilities for reporting it to us.
 */
public class CrashReporter {

	private static CrashReporter instance;

	public static CrashReporter getInstance() {
		if (instance == null) {
			instance = new CrashReporter();
		}
		return instance;
	}

	/**
	 * Saves the given throwable together with app and build info to file for later reporting.
	 */
	public void saveCrashReportToFile(Throwable e) {
		// The formatter and the calendar both use UTC, so the timestamp ends with the UTC zone
		// name whatever the device time zone is.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		TimeZone utcTimezone = TimeZone.getTimeZone("UTC");
		dateFormat.setTimeZone(utcTimezone);
		Calendar calendar = Calendar.getInstance(utcTimezone);
		String currentTime = dateFormat.format(calendar.getTime());

		String crashDate = "CC App Crash Date: " + currentTime;
		String appOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
		String buildEnvironment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
		String buildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
		String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
		// Built unconditionally but written only when the selected event oid is non-empty, further
		// below.
		String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

		File file = getCrashFile();
		// Only the latest crash is kept, because an existing report is deleted before writing.
		if (file.exists()) {
			file.delete();
		}

		// Creates the parent directory if it is missing so that createNewFile and PrintWriter can
		// open the file.
		if (file.getParentFile() != null && !file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}

		try {
			file.createNewFile();
			PrintWriter writer = new PrintWriter(file);
			writer.println(crashDate);
			writer.println(appOid);
			writer.println(buildEnvironment);
			writer.println(buildSha);
			writer.println(releaseVersion);
			if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
				writer.println(eventOid);
			}
			// println adds a line separator after the two newlines, leaving blank lines between
			// the header and the stack trace.
			writer.println("\n\n");
			// The printed stack trace includes the chain of causes.
			e.printStackTrace(writer);
			writer.close();
		} catch (IOException ioEx) {
			// Ignore
		}
	}

	/**
	 * @return true if a crash report has been saved to file.
	 */
	public boolean crashReportExists() {
		return getCrashFile().exists();
	}

	/**
	 * @return The file containing the caught crash report data.
	 */
	private File getCrashFile() {
		// Saving, checking and sending all resolve the same path through this method, so they
		// agree on the file.
		return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
	}

	/**
	 * This opens up the device's email client and attaches the caught crash report data.
	 */
	public void sendCrashReportViaEmail() {
		final Context appContext = ApplicationDelegate.getContext();

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());

		emailIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());

		// Needed, on this intent and on the chooser that starts it, because the activity is
		// started from the application context, not from an activity.
		emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Lets the app that receives the intent read the attached content URI.
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		File crashFile = getCrashFile();
		// Without a saved report the email carries only its subject and body.
		if (crashFile.exists()) {
			// getUriForFile throws IllegalArgumentException unless the files directory is covered
			// by the paths configured for this authority.
			Uri crashUri = FileProvider.getUriForFile(appContext, "com.pelnenix.apppsDEx1QkbN.file.provider", crashFile);
			emailIntent.putExtra(Intent.EXTRA_STREAM, crashUri);
		}

		try {
			appContext.startActivity(Intent.createChooser(emailIntent, appContext.getString(R.string.universal_action_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException ex) {
			// Shown when no activity can handle the chooser intent; nothing else is reported.
			Toast.makeText(appContext, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
		}
	}

	protected String getEmailRecipient() {

		// App-level admins receive the report at their own display email, and everyone else gets
		// the fixed support address.
		if (User.getInstance().isAdminAtAppLevel()) {
			return User.getInstance().getDisplayEmail();
		} else {
			return "help@mail.example";
		}
	}

	protected String getCrashReportEmailSubject() {
		String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
		// The app display name fills the subject format string, and the body below is built the
		// same way.
		return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
	}

	protected String getCrashReportEmailBody() {
		String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
		return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
	}
}
