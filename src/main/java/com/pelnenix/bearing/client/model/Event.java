/*
 * Reads through the static application context, so it works from code that has no Context, but
 * only after the application has been created.
 */
package com.pelnenix.bearing.client.model;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class Event {

	/**
	 * @return the oid of the event the user has selected, or null. The event picker stores it.
	 */
	public static String getSelectedEventOid() {
		return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext())
				.getString("selected_event_oid", null);
	}
}
