/*
 * Counts significant events in the user defaults and asks for a store rating once three have
 * accumulated. userDidSignificantEvent stores the new count. When the caller allows it, that
 * method also runs the check, which additionally needs the application's prompt flag and a current
 * activity. Showing the alert sets a stored flag and clears the application flag.
 */
package com.valvodex.generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Rating prompt. Significant events (solved puzzles) are counted in the user defaults; once
 * enough have happened and the application allows prompting, a rate alert is shown, only once.
 */
public class Appirater {

	/**
	 * Example: the first two events return early at the count check, and the third can show the
	 * alert.
	 */
	private static final int SIGNIFICANT_EVENTS_UNTIL_PROMPT = 3;
	private static final String EVENT_COUNT_KEY = "AppiraterSignificantEventCount";
	private static final String PROMPTED_KEY = "AppiraterPrompted";

	public static void userDidSignificantEvent(boolean canPromptForRating) {
		SharedPreferences defaults = GenericApplication.getUserDefaults();
		// A missing count reads as 0, so the first event stores 1.
		int count = defaults.getInt(EVENT_COUNT_KEY, 0) + 1;
		defaults.edit().putInt(EVENT_COUNT_KEY, count).apply();
		Log.i("Appirater: significant event count %d", count);
		if (canPromptForRating) {
			checkRatingConditionsAndPrompt();
		}
	}

	public static void checkRatingConditionsAndPrompt() {
		SharedPreferences defaults = GenericApplication.getUserDefaults();
		Activity activity = GenericApplication.getCurrentActivity();
		// The stored prompted flag blocks the alert across restarts, while the application flag
		// can hold it back for the session.
		if (!GenericApplication.getCanPromptForRating() || activity == null || defaults.getBoolean(PROMPTED_KEY, false)
				|| defaults.getInt(EVENT_COUNT_KEY, 0) < SIGNIFICANT_EVENTS_UNTIL_PROMPT) {
			return;
		}
		// Both flags are set before the dialog shows, so dismissing it with either button never
		// brings it back.
		defaults.edit().putBoolean(PROMPTED_KEY, true).apply();
		GenericApplication.setCanPromptForRating(false);
		// The store page is addressed by this application's package name.
		final String storeUrl = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
		new AlertDialog.Builder(activity)
				.setTitle(R.string.GenScreensRateAlertTitle)
				.setMessage(R.string.GenScreensRateAlertMessage)
				.setNegativeButton(R.string.GenScreensRateAlertNoThanks, null)
				.setPositiveButton(R.string.GenScreensRateAlertRate, (dialog, which) ->
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))))
				.create().show();
	}
}
