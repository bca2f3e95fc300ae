/*
 * Reads the build sha from the application's manifest meta-data, returning null if the package
 * cannot be looked up.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ErrorTracker {

	/**
	 * @return the build sha that the manifest's "build_sha" meta-data holds, or null.
	 */
	public static String loadBuildVersionFromBundle(Context context) {
		try {
			return context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
					.metaData.getString("build_sha");
		} catch (PackageManager.NameNotFoundException e) {
			// Only a failed package lookup is mapped to null here.
			return null;
		}
	}
}
