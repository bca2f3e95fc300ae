/*
 * Each launch starts tamper detection on this activity, then sends the crash report by email if an
 * earlier crash left one saved.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.os.Bundle;

import com.pelnenix.util.CrashReporter;
import com.pelnenix.util.security.AntiTamperingUtility;

public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AntiTamperingUtility.startDetection(this);
		if (CrashReporter.getInstance().crashReportExists()) {
			CrashReporter.getInstance().sendCrashReportViaEmail();
		}
	}
}
