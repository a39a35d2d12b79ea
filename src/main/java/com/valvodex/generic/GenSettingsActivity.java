/*
 * Settings screen backed by one private shared preferences file. The two static getters read the
 * flags with their defaults (show time on, tablet-only volumes off), and onCreate binds one switch
 * to each key so that a toggle writes straight back. Other screens, such as the puzzle list when
 * it refetches, call the getters and pick up a change on their next reload.
 */
package com.valvodex.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

/**
 * Settings screen. Each switch writes its "Settings-..." key in the "Cocos2dxPrefsFile"
 * preferences, where the application keeps its settings and the static getters read them.
 */
public class GenSettingsActivity extends GenericActivity {

	private static final String SHOW_TIME_KEY = "Settings-ShowTime";
	private static final String SHOW_TABLET_VOLUMES_KEY = "Settings-ShowTabletOnlyVolumes";

	private static SharedPreferences getSettings() {
		return GenericApplication.getAppContext().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	}

	/**
	 * Defaults to true, so a fresh install shows times.
	 */
	public static boolean getShowTime() {
		return getSettings().getBoolean(SHOW_TIME_KEY, true);
	}

	public static boolean getShowTabletVolumes() {
		return getSettings().getBoolean(SHOW_TABLET_VOLUMES_KEY, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		bindSwitch(R.id.showTimeSwitch, SHOW_TIME_KEY, getShowTime());
		bindSwitch(R.id.showTabletVolumesSwitch, SHOW_TABLET_VOLUMES_KEY, getShowTabletVolumes());
	}

	private void bindSwitch(int switchId, final String key, boolean value) {
		CompoundButton button = (CompoundButton) findViewById(switchId);
		// The switch is checked before its listener is set, so the initial value does not trigger
		// a write.
		button.setChecked(value);
		button.setOnCheckedChangeListener((view, isChecked) -> {
			Log.i("GenSettingsActivity: %s = %s", key, isChecked);
			// apply writes to disk in the background, but the in-memory preferences change at
			// once, so a getter called right after already sees the new value.
			getSettings().edit().putBoolean(key, isChecked).apply();
		});
	}
}
