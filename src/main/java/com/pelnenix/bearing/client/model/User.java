/*
 * A lazily made singleton with no fields of its own: each getter reads the default shared
 * preferences anew, so it always reflects what was last stored.
 */
package com.pelnenix.bearing.client.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The signed-in user, as sign-in stored it in the default preferences.
 */
public class User {

	private static User instance;

	public static User getInstance() {
		if (instance == null) {
			instance = new User();
		}
		return instance;
	}

	public boolean isAdminAtAppLevel() {
		// A missing key reads as false, so no stored flag means no admin.
		return getPreferences().getBoolean("user_is_admin_at_app_level", false);
	}

	public String getDisplayEmail() {
		return getPreferences().getString("user_display_email", null);
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
	}
}
