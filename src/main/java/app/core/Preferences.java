/*
 * Reads three user toggles from the app's default shared preferences on every call, with no
 * caching: nav-bar colouring defaults off, and the exit question and vibration default on.
 */
package app.core;

import android.preference.PreferenceManager;

import app.core2.AppContext;

public class Preferences {

	public static boolean isNavBarColorEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext())
			.getBoolean("pref_change_nav_bar_color", false);
	}

	public static boolean isExitQuestionEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext())
				.getBoolean("pref_on_exit_question", true);
	}


	public static boolean isVibrateEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext()).getBoolean("pref_vibrate", true);
	}
}
