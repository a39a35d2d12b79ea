/*
 * Single-choice list of library orders whose rows line up, index for index, with SORT_KEYS. The
 * current library key is pre-checked; a tap returns the key at that position in extra "key" with
 * RESULT_OK and closes.
 */
package com.valvodex.generic;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Lets the user pick the order of the library. Returns RESULT_OK with extra "key", one of the
 * SORT_* keys of GenVolumesManager; back returns RESULT_CANCELED.
 */
public class GenVolumesSortActivity extends GenericActivity {

	/**
	 * Must list the same orders in the same sequence as the GenScreensSortTitles array, since the
	 * row position indexes this array directly.
	 */
	private static final String[] SORT_KEYS = {
			GenVolumesManager.SORT_CHANGE_KEY,
			GenVolumesManager.SORT_PURCHASE_KEY,
			GenVolumesManager.SORT_PUBLISH_KEY,
			GenVolumesManager.SORT_NAME_KEY,
			GenVolumesManager.SORT_SIZE_KEY,
			GenVolumesManager.SORT_DIFFICULTY_KEY,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView listView = new ListView(this);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.GenScreensSortTitles)));
		String currentKey = GenVolumesManager.getSharedManager().getFamily().getLibrarySortKey();
		listView.setItemChecked(Arrays.asList(SORT_KEYS).indexOf(currentKey), true);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			Log.i("GenVolumesSortActivity: sort by %s", SORT_KEYS[position]);
			// The result is set before finish so the caller receives it.
			setResult(RESULT_OK, new Intent().putExtra("key", SORT_KEYS[position]));
			finish();
		});
		setContentView(listView);
	}
}
