/*
 * Launches MainActivity twice: on a plain build no alert appears, and once the application is
 * flagged debuggable the tamper check shows a security warning whose negative button closes it.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void tamperAlertShowsOnlyWhenDebuggable() {
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The flag is set on the shared application info, so it holds for the second launch.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Security warning", shadowOf(alert).getTitle());
		assertEquals("This copy of the app has been modified or is running in debug mode.", shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs pending main-thread work so that the dismissal from the click has taken effect
		// before isShowing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(alert.isShowing());
	}
}
