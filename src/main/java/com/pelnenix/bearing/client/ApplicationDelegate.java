/*
 * Keeps the application context in a static field and, on start-up, installs a default
 * uncaught-exception handler that saves a crash report before the earlier handler runs.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

public class ApplicationDelegate extends Application {

	private static Context context;

	/**
	 * Returns null until onCreate has run.
	 */
	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();

		// The report is saved first; the handler that was there before still gets the crash.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			CrashReporter.getInstance().saveCrashReportToFile(e);
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, e);
			}
		});
	}
}
