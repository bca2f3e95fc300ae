/*
 * Drives the crash handler installed at application start and checks the saved report's header and
 * its optional event line. It also checks the email chooser that MainActivity starts when a report
 * exists, the admin's own address as recipient, and the toast shown when no app can send.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

	private final Application application = RuntimeEnvironment.getApplication();

	private String crash(String message) throws Exception {
		// Calls the installed default handler directly, as an uncaught throw would, then reads
		// crash_report.txt back from the app's files directory.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
		return new String(Files.readAllBytes(new File(application.getFilesDir(), "crash_report.txt").toPath()));
	}

	@Test
	public void crashIsSavedByTheInstalledHandler() throws Exception {
		assertFalse(CrashReporter.getInstance().crashReportExists());
		String report = crash("first");
		assertTrue(CrashReporter.getInstance().crashReportExists());
		// (?s) lets .* span the stack trace lines; with no event selected, the release line is
		// followed straight by blank lines.
		assertTrue(report.matches("(?s)CC App Crash Date: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d UTC\n"
				+ "CC App Oid: bearing\nCC Build Environment: production\nCC Build Sha: local\n"
				+ "CC Release Version: 1.0\n\n\n\njava.lang.IllegalStateException: first\n.*"));

		// commit writes at once, so the next report sees the selected event and adds an Event Oid
		// line after the release version.
		PreferenceManager.getDefaultSharedPreferences(application).edit().putString("selected_event_oid", "event-7").commit();
		report = crash("second");
		assertTrue(report.contains("CC Release Version: 1.0\nCC Event Oid: event-7\n"));
		assertTrue(report.contains("IllegalStateException: second"));
	}

	@Test
	public void reportIsSentByEmail() throws Exception {
		crash("sent");
		// A saved report exists, so creating the activity starts the email chooser.
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent chooser = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/plain", email.getType());
		assertArrayEquals(new String[]{"help@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Bearing crash report", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Bearing "));
		Uri stream = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// The report is attached as a content URI from the app's file provider, not as a raw file
		// path.
		assertEquals("com.pelnenix.apppsDEx1QkbN.file.provider", stream.getAuthority());

		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putBoolean("user_is_admin_at_app_level", true).putString("user_display_email", "admin@mail.example").commit();
		CrashReporter.getInstance().sendCrashReportViaEmail();
		email = shadowOf(application).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[]{"admin@mail.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void toastWhenNoAppCanSend() {
		// With activity checks on, starting an intent that nothing resolves fails, which makes the
		// reporter show the toast.
		shadowOf(application).checkActivities(true);
		CrashReporter.getInstance().sendCrashReportViaEmail();
		assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
	}
}
