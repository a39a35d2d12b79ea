package com.valvodex.generic;

import android.os.Bundle;

/**
 * Shows the rules of the puzzles.
 */
public class GenHelpActivity extends GenericActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
	}
}
